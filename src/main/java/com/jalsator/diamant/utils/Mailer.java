package com.jalsator.diamant.utils;

import com.jalsator.diamant.managers.DialogManager;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Allows sending of e-mails with one file attachments.
 */

public class Mailer {
  private String from = "DiaManT Mail Service <support@mailer.example>";
  private String smtpHost;
  private String username;
  private String password;
  private String port;
  private boolean debug = false;
  private boolean authEnabled = false;
  private boolean startTls = false;
  private List<String> recipients = null;

  /**
   * Constructs a Mailer instance
   */

  public Mailer(String smtpHost, String from, List<String> to,
                boolean debugEnabled, boolean authEnabled,
                String username, String password, boolean startTls, String port) {
    this.from = from;
    this.smtpHost = smtpHost;
    this.debug = debugEnabled;
    recipients = to;
    this.username = username;
    this.password = password;
    this.authEnabled = authEnabled;
    this.startTls = startTls;
    this.port = port;

    // STARTTLS without an explicit port falls back to port 587
    if (startTls && this.port.length()==0){
    	this.port="587";
    }
    String fullLog = "";
    if (authEnabled){
       // Only the user name is logged, never the password.
       fullLog = ", Authentication with user: " + username;
    }
    logInfo("Mailer initialized: SMTP host: " + smtpHost + ", FROM: " + from + ", TO: " + recipients + fullLog);
  }

  /**
   * Sends an email to the given recipients with the given subject and body.
   *
   * @param subject  - Subject line of e-mail.
   * @param htmlBody - HTML formated email body.
   * @param textBody - Regular non HTML body. This is used in case the mail client
   *                 doesn't support HTML format or if the user disables HTML format support
   * @param file     - The e-mail file attachment.
   */
  public void sendMail(final String subject, String htmlBody, String textBody, final File file) {

    Properties props = new Properties();
    props.put("mail.debug", Boolean.toString(debug));
    props.put("mail.smtp.host", smtpHost);
    props.put("mail.from", from);
    // With an empty port the property is left unset and JavaMail falls back to its own SMTP
    // default port.
    if(port.length()>0){
      props.put("mail.smtp.port", port);
    }

    if (startTls){
      props.put("mail.smtp.starttls.enable",  "true");
    }


    // Since we support authentication we create a Java native session object to connect with SMTP server
    // e.g. gmail, MS exchange, etc.
    Session session = null;
    if (authEnabled) {
      Authenticator auth = new Authenticator() {
        public PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(username, password);
        }
      };
      props.put("mail.smtp.auth", "true");
      // getInstance builds a new session rather than the shared default one, so this Mailer's
      // host, port and credentials take effect on every call.
      session = Session.getInstance(props, auth);

    }
    else {
      session = Session.getInstance(props, null);
    }


    // Construct message body
    try {
      MimeMessage msg = new MimeMessage(session);
      msg.setFrom(); //uses the mail.from property

      InternetAddress[] addressTo = new InternetAddress[recipients.size()];
      for (int i = 0; i < addressTo.length; i++) {
        // A malformed address throws AddressException, which is a MessagingException, so one bad
        // entry stops the whole send.
        addressTo[i] = new InternetAddress(recipients.get(i));
      }

      msg.setRecipients(javax.mail.Message.RecipientType.TO, addressTo);
      msg.setSubject(subject);


   /*******  Create message
    *  You can create a simple message using Message.setText method (or empty if you don't want e-mail body),
    *  OR if you want to send both text and HTML e-mail as well as an attachment e-mail you can use the same code as below and leave as is.
    *  The user can choose in his e-mail client which format to use.
    */
      //set date
      msg.setSentDate(new Date());

      // In multipart/alternative the parts run from plainest to richest and mail clients show the
      // last one they can render, so the plain text must stay before the HTML.
      Multipart mp = new MimeMultipart("alternative");

      //set regular text body
      BodyPart messagePart = new MimeBodyPart();
      messagePart.setText(textBody);
      mp.addBodyPart(messagePart);

      //set html
      messagePart = new MimeBodyPart();
      messagePart.setContent(htmlBody, "text/html; charset=utf-8");
      mp.addBodyPart(messagePart);

      //wrap the text and html alternatives so the attachment sits beside them
      BodyPart altPart = new MimeBodyPart();
      altPart.setContent(mp);
      Multipart mixed = new MimeMultipart("mixed");
      mixed.addBodyPart(altPart);

      //set file attachment
      messagePart = new MimeBodyPart();
      FileDataSource source = new FileDataSource(file);
      messagePart.setDataHandler(new DataHandler(source));
      messagePart.setFileName(file.getName());
      mixed.addBodyPart(messagePart);


      msg.setContent(mixed);

      // Any failure while building or sending ends in the catch below and is only logged, so the
      // caller is never told the mail did not go out.
      Transport.send(msg);
      logInfo("e-mail: '" + subject + "' with file attachment send to: " + recipients);

    } catch (MessagingException e) {
      logError("Send failed, exception: " + DiaManTUtils.getStackTrace(e));
    }
  }


  private void logInfo(String msg) {
    // Messages are dropped silently while the dialog manager has no logger.
    if (DialogManager.getInstance().getLogger() != null) {
      DialogManager.getInstance().log("Mailer:> " + msg);
    }
  }

  private void logError(String msg) {
    if (DialogManager.getInstance().getLogger() != null) {
      DialogManager.getInstance().logError("Mailer:> " + msg);
    }
  }


}
