% Disclosure policy of the server.
% The Manager credential may be asked for once the holder's ID credential is presented.
ask(H,"Manager","Demo SOA") :- cred(H,"Demo CA").
% The server's own ID credential is released to anyone.
release("localhost","Demo CA").
