// Stand-in for the MMS sending library's Message (com.klinker.android.send_message, local variant): the
// recipients, subject, text and image of one MMS.
package com.klinker.android.send_message;

import android.graphics.Bitmap;

/**
 * Holds one MMS's fields with a single image, where the library's Message keeps an array of
 * images.
 */
public class Message {
    private String[] addresses = new String[0];
    private String subject;
    private String text;
    private Bitmap image;

    public void setAddress(String address) {
        addresses = new String[] { address };
    }

    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String[] getAddresses() {
        return addresses;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public Bitmap getImage() {
        return image;
    }
}
