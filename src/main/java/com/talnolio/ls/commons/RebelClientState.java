package com.talnolio.ls.commons;

public enum RebelClientState {
    // a newly registered client
    UNCONFIRMED,
    // a client that has been given a lease
    CONFIRMED
}
