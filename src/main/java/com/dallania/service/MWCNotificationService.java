/*
 * Notification service subclass holding a public list of entries, each pairing an Android Message
 * with a client record from the parent service.
 */
package com.dallania.service;

import android.os.Message;

import service.NotificationService;

import java.util.ArrayList;

public class MWCNotificationService extends NotificationService {
	
	public ArrayList<MWCNotificationService.NotificationEntry> notifications = 
			new ArrayList<MWCNotificationService.NotificationEntry>();
	
	public class NotificationEntry {
	    public Message message;
	    public NotificationService.ClientRecord payload;
	
	}

}
