/*
 * Connects to a feed server using a connection string that embeds credentials, enables an
 * RT_OptGreeksFeature on the consumer, subscribes to one instrument, and then loops forever
 * dispatching messages to a single shared handler. The handler stores each field it receives in
 * its own fields. Each printed line therefore mixes values from the current message with values
 * carried over from earlier ones. An error message, or a message marked closed, cancels the
 * subscription.
 */
package com.telsaren.rt.samples.ProcessGreeksExample;

import com.telsaren.rt.FIDS;
import com.telsaren.rt.MessageHandler;
import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_Message;
import com.telsaren.rt.RT_OptGreeksFeature;
import com.telsaren.rt.RT_Request;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.security.auth.login.LoginException;

public class ProcessGreeksExample {
   private static RT_Consumer consumer;

   /**
    * These fields belong to the one handler instance rather than to a single call. A field missing
    * from an update keeps its previous value, and any field never received prints as "null".
    */
   private static final MessageHandler msgHandler = new MessageHandler() {
      // Fields
      private String msgType;
      private String delta;
      private String gamma;
      private String vega;
      private String theta;
      private String rho;

      @Override
      public void onMessage(RT_Consumer.Subscription sub, RT_Message msg) {
         // On error the subscription is cancelled and the message's fields are neither stored nor
         // printed.
         if (msg.isError()) {
            System.err.println("Error: " + msg.getErrorDescription());
            sub.cancel();
            return;
         }

         if (msg.exists(FIDS.MSG_TYPE)) {
            msgType = msg.getField(FIDS.MSG_TYPE);
         }
         if (msg.exists(FIDS.DELTA)) {
            delta = msg.getField(FIDS.DELTA);
         }
         if (msg.exists(FIDS.GAMMA)) {
            gamma = msg.getField(FIDS.GAMMA);
         }
         if (msg.exists(FIDS.VEGA)) {
            vega = msg.getField(FIDS.VEGA);
         }
         if (msg.exists(FIDS.THETA)) {
            theta = msg.getField(FIDS.THETA);
         }
         if (msg.exists(FIDS.RHO)) {
            rho = msg.getField(FIDS.RHO);
         }
         // This line is built for every non-error message, including the closing one, so the last
         // data line appears before the closed notice.
         String output = "Received: MsgType = " + msgType
               + ", Delta = " + delta + ", Gamma = " + gamma
               + ", Vega = " + vega + ", Theta = " + theta
               + ", Rho = " + rho;
         System.out.println(output);

         // The closed check runs after printing, so a closing message's fields are still shown.
         if (msg.isClosed()) {
            sub.cancel();
            System.out.println("Stream Closed by Server...");
         }
      }
   };

   public static void main(String[] args) {
      // If the string had no '@', indexOf would return -1 and the host would become the whole
      // string, credentials included.
      String connection = "user:pass@api.feed.example";
      // Host part only, so credentials are not written to the error output
      String host = connection.substring(connection.indexOf('@') + 1);
      consumer = new RT_Consumer(connection);
      try {
         consumer.connect();
      } catch (UnknownHostException e) {
         System.err.println("Error resolving host from: " + host);
         return;
      } catch (LoginException e) {
         System.err.println("Incorrect username or password: " + host);
         return;
      } catch (IOException e) {
         System.err.println("Error connecting to server: " + e.getMessage());
         return;
      }

      // Enable Feature
      consumer.enable(new RT_OptGreeksFeature());

      RT_Request req = new RT_Request("FDS1", "VOD.GB#CWX3D-IFEU");
      consumer.request(req, msgHandler);
      // The loop never ends, so main returns only on the early connect failures above.
      while (true) {
         consumer.dispatch(-1);
      }
   }
}
