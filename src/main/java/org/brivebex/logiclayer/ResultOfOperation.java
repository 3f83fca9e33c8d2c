package org.brivebex.logiclayer;

/**
 * Whether an operation of the logic layer succeeded, and what it gave: its result, or the reason of
 * its failure.
 */
public class ResultOfOperation {

    private boolean successful;
    private Object operationResult;

    public ResultOfOperation(boolean successful, Object operationResult) {
        this.successful = successful;
        this.operationResult = operationResult;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Object getOperationResult() {
        return operationResult;
    }
}
