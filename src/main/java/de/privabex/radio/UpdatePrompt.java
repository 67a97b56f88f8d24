/*
 * Reports a positive code as new only when it differs from the last one reported; newVisit clears
 * that memory.
 */
package de.privabex.radio;

final class UpdatePrompt {

    private long shownCode;

    void newVisit() {

        shownCode = 0;


    }

    boolean shouldShow(long availableCode) {

        if (availableCode <= 0 || shownCode == availableCode) {

            return false;


        }

        shownCode = availableCode;

        return true;


    }


}
