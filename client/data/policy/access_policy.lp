% Access policy of the client: it offers no service.
#defined grant/2.
