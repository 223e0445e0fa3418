/*
 * Reads SMS and MMS messages from the Android telephony content providers, through App.sActivity's
 * content resolver, and passes each record to native callbacks together with the caller's
 * resultId. doFindQuery walks SMS rows matching a caller-given selection, newest first. findAllMMS
 * walks every MMS row, newest first. For each MMS it runs extra queries for the recipient
 * addresses and the text parts. mapMessageBox converts Android box codes before they reach native
 * code, and getAndroidSMSType turns them back.
 */
package com.e1c.mobile;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SMSLogImpl {
	
	/**
	 * Returns null when the query yields no cursor. Otherwise it returns one address per row of
	 * the message's addr table, in cursor order.
	 */
	private static String[] queryRecipients(String msgId)
	{
		String[] result = null;
		String WHERE_CONDITION = new String("msg_id=" + msgId);
		final Uri uri = Uri.parse(String.format("content://mms/%s/addr", msgId));
		Cursor cursor = App.sActivity.getContentResolver().query(uri, null, WHERE_CONDITION, null, null);
		
		if (cursor != null)
		{
			result = new String[cursor.getCount()];
			if (cursor.moveToFirst())
			{
				for (int i = 0; i < cursor.getCount(); i++)
				{
					String value = cursor.getString(cursor.getColumnIndex("address"));
					result[i] = value;
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		return result;
	}

	/**
	 * Joins every text/plain part of the message in cursor order with no separator. It returns ""
	 * if there are none. A part with a _data file is read as a stream; otherwise its inline "text"
	 * column is used.
	 */
	private static String readMmsText(String msgId)
	{
		String resultStr = "";
		String selectionPart = "mid=" + msgId;
		Uri uri = Uri.parse("content://mms/part");
		Cursor cursor = App.sActivity.getContentResolver().query(uri, null, selectionPart, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				for (int j = 0; j < cursor.getCount(); j++)
				{
					String partId = cursor.getString(cursor.getColumnIndex("_id"));
					String type = cursor.getString(cursor.getColumnIndex("ct"));
					if ("text/plain".equals(type))
					{
						String data = cursor.getString(cursor.getColumnIndex("_data"));
						String body;

						if (data != null)
						{
							body = readTextPart(partId);
						}
						else
						{
							body = cursor.getString(cursor.getColumnIndex("text"));
						}
						resultStr = resultStr + body;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return resultStr;
	}

	/**
	 * Reads the part as UTF-8 lines and appends them without line breaks, so "a\nb" comes back as
	 * "ab". An IOException ends reading and returns whatever was collected, possibly "".
	 */
	private static String readTextPart(String partId){
		Uri partURI = Uri.parse("content://mms/part/" + partId);
		InputStream is = null;

		StringBuilder sb = new StringBuilder();
		try {
			is = App.sActivity.getContentResolver().openInputStream(partURI);
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String temp = reader.readLine();
				while (temp != null) {
					sb.append(temp);
					temp = reader.readLine();
				}
			}
		} catch (IOException e) {}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return sb.toString();
	}

	/**
	 * Copies the whole part stream in 1024-byte chunks. It returns null when the stream cannot be
	 * opened or a read fails.
	 */
	private static byte[] readPartBytes(String partId)
	{
		Uri partURI = Uri.parse("content://mms/part/" + partId);
		InputStream is = null;
		byte[] bytes;

		try
		{
			is = App.sActivity.getContentResolver().openInputStream(partURI);
			if (is != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] temp = new byte[1024];
				int read;
				while ((read = is.read(temp, 0, temp.length)) != -1)
				{
					baos.write(temp, 0, read);
				}

				baos.flush();
				bytes = baos.toByteArray();
				return bytes;
			}
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e) {}
			}
		}
		return null;
	}
	
	/**
	 * Implemented in native code; every record and attachment is tagged with the resultId the
	 * public entry point received.
	 */
	private static native void addMMSAttachment(long resultId, String contentType, byte[] data);
	
	private static native void addMMSRecord(long resultId, String msgId, String[] addresses, long date, long dateSent, String body, int msgBox, int msgRead);
	
	private static native void addRecordToResult(long resultId, String address, long date, long dateSent, String body, int msgBox, int msgRead); 
	
	public static class ContentUris {
		
		private static final Uri smsUri = Uri.parse("content://sms?simple=true");
		private static final Uri mmsUri = Uri.parse("content://mms");
		
    }
	
	/**
	 * For example, Android box 4 gives 2 and box 1 gives 0.
	 */
	public static int mapMessageBox(int androidMsgBox)
	{
		int result = 0;
		switch(androidMsgBox)
		{
			case 4: result = 2; break; // OUTBOX
			case 5: result = 3; break; // FAILED
			case 6: result = 4; break; // QUEUED
			case 3: result = 1; break; // DRAFTS
			case 2: result = 5; break; // SENT
			default: result = 0; break; // INBOX и все прочие
		};
		return  result;
	}
	
	@Keep
	public static void doFindQuery(String query, long resultId)
	{
		String[] querySelector = new String[] {"address", "date", "date_sent", "body", "type", "read"};
		// The query argument is used directly as the SQL selection with no arguments array, and
		// rows are ordered by date, newest first.
		Cursor cursor = App.sActivity.getContentResolver().query(ContentUris.smsUri, querySelector, query, null, "date DESC");
		if (cursor != null)
		{
			boolean isSamsung = isSamsung();
			if (cursor.moveToFirst())
			{
				for (int j = 0; j < cursor.getCount(); j++)
				{
					String address = cursor.getString(cursor.getColumnIndex("address"));
					long date = cursor.getLong(cursor.getColumnIndex("date")); 
					long dateSent = cursor.getLong(cursor.getColumnIndex("date_sent")); 
					String body = cursor.getString(cursor.getColumnIndex("body"));	
					int msgBox = cursor.getInt(cursor.getColumnIndex("type"));	
					int msgRead = cursor.getInt(cursor.getColumnIndex("read"));
					
					
					// On Samsung devices the date and date_sent columns are passed in swapped
					// positions.
					if (isSamsung)
					{
						addRecordToResult(resultId, address, dateSent, date, body, mapMessageBox(msgBox), msgRead);
					}
					else
					{
						addRecordToResult(resultId, address, date, dateSent, body, mapMessageBox(msgBox), msgRead);
					}
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}
	
	@Keep
	public static void findAllMMS(long resultId)
	{
		String[] querySelector = new String[]{"_id", "date", "date_sent", "msg_box", "read"};   
		Cursor cursor = App.sActivity.getContentResolver().query(ContentUris.mmsUri, querySelector, null, null, "date DESC");
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				// Each MMS row costs two more provider queries, one through queryRecipients and
				// one through readMmsText, before its record is added.
				for (int j = 0; j < cursor.getCount(); j++)
				{
						String msgId = cursor.getString(cursor.getColumnIndex("_id"));
						String[] recipients = queryRecipients(msgId);
						long date = cursor.getLong(cursor.getColumnIndex("date")); 
						long dateSent = cursor.getLong(cursor.getColumnIndex("date_sent")); 
						String bodyText = readMmsText(msgId);
						int msgBox = cursor.getInt(cursor.getColumnIndex("msg_box"));	
						int msgRead = cursor.getInt(cursor.getColumnIndex("read"));
							
						addMMSRecord(resultId, msgId, recipients, date, dateSent, bodyText, mapMessageBox(msgBox), msgRead); 						
												
						cursor.moveToNext();			
				}
			}
			cursor.close();
		}	
	}
	
	@Keep
	private static String getAndroidSMSType(int type){
		int result;
		switch (type) {
			case 1:
				result = 3;
				break;
			case 2:
				result = 4;
				break;
			case 3:
				result = 5;
				break;
			case 4:
				result = 6;
				break;
			case 5:
				result = 2;
				break;
			default:
				result = 1;
		}
		return String.valueOf(result);
	}

	@Keep
	public static boolean isSamsung() {
		// Only these two spellings of the manufacturer name match; other casings do not.
		return    Build.MANUFACTURER.contains("samsung")
				|| Build.MANUFACTURER.contains("Samsung");
	}

	@Keep
	private static void loadAttachments(String msgId, long resultId){
		String selectionPart = "mid=" + msgId;
		Uri uri = Uri.parse("content://mms/part");
		Cursor cursor = App.sActivity.getContentResolver().query(uri, null, selectionPart, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				for (int j = 0; j < cursor.getCount(); j++) {
					String partId = cursor.getString(cursor.getColumnIndex("_id"));
					String type = cursor.getString(cursor.getColumnIndex("ct"));
					if (!type.equals("text/plain")) {
						if (cursor.getString(cursor.getColumnIndex("_data")) != null) {
							byte[] resultArray = readPartBytes(partId);
							addMMSAttachment(resultId, type, resultArray);
						}
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

}
