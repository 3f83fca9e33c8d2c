package org.brivebex.logiclayer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.brivebex.accesscontrollayer.IAccessManager;
import org.brivebex.accesscontrollayer.TRequest;
import org.w3c.dom.Document;

/**
 * The DLV wrapper: access and disclosure policies are logic programs, and the solver named in the
 * configuration file computes each decision from them and the facts of the session.
 */
public class BasicAccessControlAlgorithm {

	private static Logger logger = Logger.getLogger(BasicAccessControlAlgorithm.class.getName());

	/** A representation: double-quoted strings without inner quotes, joined by commas */
	private static final Pattern REPRESENTATION = Pattern.compile("\"[^\"\\\\]*\"(,\"[^\"\\\\]*\")*");

	private static String solverCommand = null;
	private static String accessPolicyFile = null;
	private static String disclosurePolicyFile = null;
	private static boolean minimalityCriterion = true;

	private TRequest tRequest = null;
	private List<String> presented = null;
	private File factsFile = null;
	private File missingFile = null;
	/** The atoms of the first answer, before any credential is added */
	private List<String> firstAnswer = new ArrayList<String>();

	/**
	 * Reads the solver command and the policy files from the DLV wrapper configuration file.
	 *
	 * @param iAccessManager The configuration of this side
	 * @throws Exception If the file is missing, unreadable or lacks an element
	 */
	public static void loadConfiguration(IAccessManager iAccessManager) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(iAccessManager.getDlvWrapperConfigFile()));
		solverCommand = getElement(doc, "SolverCommand");
		accessPolicyFile = iAccessManager.escapeSpecialCharacters(getElement(doc, "AccessPolicyFile"));
		disclosurePolicyFile = iAccessManager.escapeSpecialCharacters(getElement(doc, "DisclosurePolicyFile"));
		minimalityCriterion = iAccessManager.isMinimalityCriterion();
		logger.info("DLV wrapper config file loaded: " + iAccessManager.getDlvWrapperConfigFile());
	}

	private static String getElement(Document doc, String tagName) throws Exception {
		if (doc.getElementsByTagName(tagName).getLength() == 0) {
			throw new Exception("DLV wrapper config file lacks " + tagName);
		}
		return doc.getElementsByTagName(tagName).item(0).getTextContent().trim();
	}

	/**
	 * Checks the request and writes the facts of the session to a temporary file.
	 */
	public ResultOfOperation SetUp(TRequest tRequest, String servicePolicy, Vector<String> CP, Vector<String> CN,
			long sessionStartTime) {
		List<String> all = new ArrayList<String>(CP);
		all.addAll(CN);
		all.add(tRequest.serviceRequest);
		all.add(servicePolicy);
		for (String representation : all) {
			if (representation == null || !REPRESENTATION.matcher(representation).matches()) {
				return new ResultOfOperation(false, "Bad representation <" + representation + ">");
			}
		}
		this.tRequest = tRequest;
		this.presented = new ArrayList<String>(CP);
		try {
			factsFile = File.createTempFile("iaccess_" + tRequest.sessionID + "_", ".lp");
			try (PrintWriter out = new PrintWriter(factsFile, "UTF-8")) {
				for (String c : CP) {
					out.println("cred(" + c + ").");
				}
				for (String c : CN) {
					out.println("denied(" + c + ").");
				}
				out.println("service(" + servicePolicy + ").");
			}
		} catch (IOException e) {
			deleteTempFiles();
			return new ResultOfOperation(false, "Facts could not be written: " + e.getMessage());
		}
		return new ResultOfOperation(true, null);
	}

	/**
	 * Computes the decision: Integer 1 when the request holds, Integer 0 when no credentials can
	 * make it hold, otherwise the Vector of the missing credentials.
	 */
	public ResultOfOperation computeAccessDecision() {
		String request = (tRequest.isService ? "grant(" : "release(") + tRequest.serviceRequest + ")";
		try {
			List<List<String>> answers = solve(accessPolicyFile, disclosurePolicyFile, factsFile.getPath());
			if (!answers.isEmpty()) {
				firstAnswer = answers.get(0);
				if (firstAnswer.contains(request)) {
					deleteTempFiles();
					return new ResultOfOperation(true, Integer.valueOf(1));
				}
			}
			missingFile = File.createTempFile("iaccess_" + tRequest.sessionID + "_missing_", ".lp");
			String program = "{ cred(X1,X2) : ask(X1,X2), not denied(X1,X2) }.\n"
					+ "{ cred(X1,X2,X3) : ask(X1,X2,X3), not denied(X1,X2,X3) }.\n"
					+ ":- not " + request + ".\n";
			if (minimalityCriterion) {
				program += "#minimize { 1,X1,X2 : cred(X1,X2) ; 1,X1,X2,X3 : cred(X1,X2,X3) }.\n";
			}
			Files.write(missingFile.toPath(), program.getBytes(StandardCharsets.UTF_8));
			answers = solve(accessPolicyFile, disclosurePolicyFile, factsFile.getPath(), missingFile.getPath());
			if (answers.isEmpty()) {
				deleteTempFiles();
				return new ResultOfOperation(true, Integer.valueOf(0));
			}
			// With #minimize the last answer is the optimum
			Vector<String> missing = new Vector<String>();
			for (String atom : answers.get(answers.size() - 1)) {
				if (atom.startsWith("cred(")) {
					String credential = atom.substring(5, atom.length() - 1);
					if (!presented.contains(credential)) {
						missing.add(credential);
					}
				}
			}
			return new ResultOfOperation(true, missing);
		} catch (Exception e) {
			deleteTempFiles();
			return new ResultOfOperation(false, e.getMessage());
		}
	}

	/**
	 * Keeps the missing credentials that may be asked for now, that is, whose ask atom held with
	 * the presented credentials alone.
	 *
	 * @param CM The missing credentials
	 * @return The one-step subset, or null when it is empty
	 */
	public ResultOfOperation doStepwiseDisclosure(Vector CM) {
		Vector<String> CM1 = new Vector<String>();
		for (Object credential : CM) {
			if (firstAnswer.contains("ask(" + credential + ")")) {
				CM1.add((String) credential);
			}
		}
		return new ResultOfOperation(true, CM1.isEmpty() ? null : CM1);
	}

	public void deleteTempFiles() {
		if (factsFile != null) {
			factsFile.delete();
		}
		if (missingFile != null) {
			missingFile.delete();
		}
	}

	/**
	 * Runs the solver on the given files.
	 *
	 * @return The atoms of each answer, in the order the solver printed them
	 * @throws Exception If the solver cannot start or ends in an error
	 */
	private static List<List<String>> solve(String... files) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(solverCommand);
		for (String file : files) {
			command.add(file);
		}
		Process process = new ProcessBuilder(command).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		int exitCode = process.waitFor();
		if (exitCode != 10 && exitCode != 20 && exitCode != 30) {
			throw new Exception("Solver failed (" + exitCode + "): " + errors + output);
		}
		List<List<String>> answers = new ArrayList<List<String>>();
		String[] lines = output.split("\\R");
		for (int i = 0; i < lines.length - 1; i++) {
			if (lines[i].startsWith("Answer:")) {
				answers.add(splitAtoms(lines[i + 1]));
			}
		}
		return answers;
	}

	/** Splits an answer at the spaces outside quotes */
	private static List<String> splitAtoms(String line) {
		List<String> atoms = new ArrayList<String>();
		StringBuilder atom = new StringBuilder();
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == ' ' && !quoted) {
				if (atom.length() > 0) {
					atoms.add(atom.toString());
				}
				atom.setLength(0);
			} else {
				atom.append(c);
			}
		}
		if (atom.length() > 0) {
			atoms.add(atom.toString());
		}
		return atoms;
	}
}
