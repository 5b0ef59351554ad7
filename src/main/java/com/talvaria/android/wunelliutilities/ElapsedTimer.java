/*
 * Measures wall-clock milliseconds since construction or the last markStart call; each
 * getElapsedTime call restamps the end, so repeated reads keep growing.
 */
package com.talvaria.android.wunelliutilities;

import java.util.Date;

class ElapsedTimer
{
    private Date startTime = null;
    private Date endTime = null;

    public ElapsedTimer()
    {
        markStart();
    }

    private void markEnd()
    {
        endTime = new Date();
    }

    public double getElapsedTime()
    {
        markEnd();
        return endTime.getTime() - startTime.getTime();
    }

    public void markStart()
    {
        startTime = new Date();
    }


}
