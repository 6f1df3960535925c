package com.dallania.firebase;

import c.b.b.q.m;

public class MWCFirebaseInstanceIDService extends m {

}
