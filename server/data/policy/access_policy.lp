% Access policy of the server: grant(Name,Action) holds when the service may be used.
% Reading needs the client's ID credential from Demo CA.
grant("readEntity","invoke") :- cred(H,"Demo CA").
% Updating also needs the Manager credential of the same holder from Demo SOA.
grant("updateEntity","invoke") :- cred(H,"Demo CA"), cred(H,"Manager","Demo SOA").
