/*
 * Runnable that tries to send one text message over a MessageConnection and reports the outcome
 * through smsAvailable, Game.needsRedraw and finished. An absent or empty SMSC system property
 * clears smsAvailable first, yet the send is still attempted, and success sets it back to true.
 */
package dream;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    /**
     * Both flags start true, and run never sets finished to false.
     */
    boolean smsAvailable = true;
    boolean finished = true;

    @Override
    public final void run() {
        String property;
        if((property = System.getProperty("wireless.messaging.sms.smsc")) == null
                || property.length() == 0) {
            this.smsAvailable = false;
        }

        MessageConnection connection = null;
        String recipient = null;

        try {
            String address = "sms://" + recipient;
            System.out.println(" address == " + address);
            connection = (MessageConnection)Connector.open(address);
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(null);
            connection.send(message);
            Game.needsRedraw = true;
            this.smsAvailable = true;
        } catch(Exception e) {
            this.smsAvailable = false;
            Game.needsRedraw = false;
        } finally {
            if(connection != null) {
                try {
                    connection.close();
                } catch(IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            // The finally block runs after both paths, so needsRedraw ends true even when the
            // catch set it false.
            Game.needsRedraw = true;
            this.finished = true;
        }

        this.finished = true;
    }
}
