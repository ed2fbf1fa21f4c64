/*
 * Receives the FA_YES, FA_NO or FA_CANCEL code the user chose.
 */
package com.velronia.syncrify.client.web.fe.client;

public interface ConfirmationAnswer {

	public void answerConfirmed(int answer);
}
