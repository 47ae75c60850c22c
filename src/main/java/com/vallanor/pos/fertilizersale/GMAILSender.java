package com.vallanor.pos.fertilizersale;

import android.content.res.Resources;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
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
 * Mails the crash log over SMTP. Host and port are the string resources smtp_host and smtp_port.
 */
public class GMAILSender extends Authenticator {

    private String user;
    private String password;
    private String[] to;
    private String from;
    private String subject;
    private String body;
    private Multipart multipart;

    public GMAILSender(String user, String password) {
        this.user = user;
        this.password = password;
        multipart = new MimeMultipart();
    }

    public void set_to(String[] to) {
        this.to = to;
    }

    public void set_from(String from) {
        this.from = from;
    }

    public void set_subject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void addAttachment(String filename) throws MessagingException {
        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(filename)));
        messageBodyPart.setFileName(new File(filename).getName());
        multipart.addBodyPart(messageBodyPart);
    }

    public void send() throws MessagingException {
        Resources resources = GlobalVariables.getResources();
        Properties props = new Properties();
        props.put("mail.smtp.host", resources.getString(R.string.smtp_host));
        props.put("mail.smtp.port", resources.getString(R.string.smtp_port));
        props.put("mail.smtp.auth", "true");

        Session session = Session.getInstance(props, this);
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        InternetAddress[] addressTo = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            addressTo[i] = new InternetAddress(to[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, addressTo);
        msg.setSubject(subject);
        msg.setSentDate(new Date());

        // the text goes before the attachments
        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(body);
        multipart.addBodyPart(messageBodyPart, 0);
        msg.setContent(multipart);

        Transport.send(msg);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }
}
