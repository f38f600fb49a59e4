/*
 * Loads a field map from XML, then builds a consumer that sends unchanged fields and carries
 * net-change and percent-change calculators built from that map. It connects, subscribes to one
 * instrument and dispatches forever. Each setup step returns from run on failure, so later steps,
 * including the connect, never run after an earlier failure. The handler resets its values on
 * every call and prints only messages whose MSG_TYPE is "T", so nothing carries over between
 * updates.
 */
package com.telsaren.rt.samples.SimpleExample;

import com.telsaren.rt.FIDS;
import com.telsaren.rt.MessageHandler;
import com.telsaren.rt.RT_CalculatorFeature;
import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_FieldMap;
import com.telsaren.rt.RT_Message;
import com.telsaren.rt.RT_Request;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.security.auth.login.LoginException;

import org.xml.sax.SAXException;

public class SimpleExample {
   private RT_Consumer consumer;
   /**
    * This field is static but assigned inside run. It must be loaded before the
    * RT_CalculatorFeature is constructed from it.
    */
   private static RT_FieldMap map;

   private final MessageHandler msgHandler = new MessageHandler() {

      @Override
      public void onMessage(RT_Consumer.Subscription sub, RT_Message msg) {
         // These values reset on every call, so absent fields print as empty strings. A message
         // without MSG_TYPE keeps "" and is never printed.
         String msgType = "";
         String last_chg = "";
         String last_pct_chg = "";
         String mid_net_chg = "";
         String uf = "";

         // On error the subscription is cancelled before any field is read.
         if (msg.isError()) {
            System.err.println("Error: " + msg.getErrorDescription());
            sub.cancel();
            return;
         }
         if (msg.exists(FIDS.MSG_TYPE)) {
            msgType = msg.getField(FIDS.MSG_TYPE);
         }
         if (msg.exists(FIDS.LAST_PCT_CHG)) {
            last_pct_chg = msg.getField(FIDS.LAST_PCT_CHG);
         }
         if (msg.exists(FIDS.NET_CHANGE)) {
            last_chg = msg.getField(FIDS.NET_CHANGE);
         }
         if (msg.exists(FIDS.UNCHANGED_FIELDS)) {
            uf = msg.getField(FIDS.UNCHANGED_FIELDS);
         }
         if (msg.exists(FIDS.MID_NET_CHANGE)) {
            mid_net_chg = msg.getField(FIDS.MID_NET_CHANGE);
         }
         // Only the exact content "T" prints. Other message types are read but produce no output.
         if (msgType.contentEquals("T")) {
            System.out.println(msg.getKey() + ": " + msgType
                  + " PctChg : " + last_pct_chg
                  + " Chg: " + last_chg
                  + " midChg: " + mid_net_chg
                  + " Unch: " + uf);
         }
         // Checked after the optional print, so a closing "T" message is still shown.
         if (msg.isClosed()) {
            sub.cancel();
         }

      }
   };

   private void run() {
      String connection = "<user-serial:passwd>@api-stage.feed.example";
      // Host part only, so credentials are not written to the error output
      String host = connection.substring(connection.indexOf('@') + 1);
      try {
         map = new RT_FieldMap("etc/rt_fields.xml");
      } catch (IOException e) {
         System.err.println("Error opening field map file");
         e.printStackTrace();
         return;
      } catch (SAXException e) {
         e.printStackTrace();
         return;
      }

      consumer = new RT_Consumer(connection);

      // set SendUnchangedFields flag
      consumer.setSendUnchangedFields(true);

      // Add the Change calculators (requires rt_fields.xml file)
      RT_CalculatorFeature feature = new RT_CalculatorFeature(map);
      // If either calculator cannot be added, run returns before enable and connect, so no
      // connection is opened.
      if (!feature.addNetChangeCalculator()) {
         System.err.println("Cannot add Net Change Calculator");
         return;
      }
      if (!feature.addPctChangeCalculator()) {
         System.err.println("Cannot add Pct Change Calculator");
         return;
      }
      // enables the calculators on the consumer
      consumer.enable(feature);

      try {

         // Here connect runs after the feature is enabled and the unchanged-fields flag is set.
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

      RT_Request req1 = new RT_Request("FDS1", "IBM-USA");

      // The returned subscription is used only in the printout below; cancelling happens through
      // the handler's own sub argument.
      RT_Consumer.Subscription sub1 = consumer.request(req1, msgHandler);

      System.out.println("Made a request for " + req1 + " sub: " + sub1);

      // The loop never exits, so run does not return once the subscription is made.
      while (true) {
         consumer.dispatch(-1);
      }
   }

   /**
    * All the work happens in the instance method run.
    */
   public static void main(String[] args) {
      SimpleExample example = new SimpleExample();
      example.run();
   }

}
