/*
 * Timer callback that, unless the SMS payment has already completed, marks it timed out and closes
 * its connection, logging a warning in either outcome.
 */
package com.solsatra.android.GAND.GloftFAIP;

import java.util.TimerTask;

class SmsTimeoutTask extends TimerTask 
{
	  @Override
	  public void run() 
	  {
	    if (SmsPayment.completed) 
	      return; 
	    try
	    {
	      // The flag is set before close, so it stays raised even if closing throws.
	      SmsPayment.timedOut = true; 
	      SmsPayment.connection.close(); 
	      SmsPayment.logWarning("PaySMS.buy: SMS Timed Out");
	      return;
	    } 
	    catch (Exception e)
	    {
	      SmsPayment.logWarning(new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(e.toString()).toString()); 
	    }	    
	    return;
	  }
}
