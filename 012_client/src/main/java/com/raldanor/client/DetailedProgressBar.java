/*
 * Shows progress on a fixed 0 to 100 scale and appends optional detail text to the bar's string,
 * so with no string set, 42% with details "a.txt" reads "42% a.txt"; clearDetails drops both.
 */
package com.raldanor.client;

import javax.swing.JProgressBar;

class DetailedProgressBar extends JProgressBar {

    private static final int MIN = 0;
    private static final int MAX = 100;

    private String details;

    DetailedProgressBar() {
        super(MIN, MAX);
    }

    void setDetails(String details) {
        this.details = details;

        repaint();
    }

    @Override
    public String getString() {
        String string = super.getString();

        if (details != null) {
            string += (" " + details);
        }

        return string;
    }

    void clearDetails() {
        details = null;
        setString(null);
    }

}
