/*
 * Firebase instance ID service subclass adding nothing to its parent's behaviour.
 */
package com.dallania.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MWCFirebaseInstanceIDService extends FirebaseInstanceIdService {

}
