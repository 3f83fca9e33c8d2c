% Disclosure policy of the client.
% Alice's ID credential is released to anyone.
release("Alice","Demo CA").
% The Manager credential is released only once the server's ID credential is presented.
release("Alice","Manager","Demo SOA") :- cred("localhost","Demo CA").
% The server may be asked for its ID credential.
ask("localhost","Demo CA").
