/*
 * Action log event carrying one monitoring measurement. The measurement constructor fixes category
 * "monitoring", action "measurement" and success true, and stores the measure name in id1 and the
 * value as text in arg1, which getMeasure and getValue read back.
 */
package com.tortenex.server.actionlog.db;

import com.tortenex.server.actionlog.ActionLogEvent;
import com.tortenex.server.util.Guid;

import java.util.Date;

public class MonitoringLogEvent extends ActionLogEvent
{


	public MonitoringLogEvent( String machine, String measure, Date originalTime, Double value ) 
	{
		super(machine, null, originalTime, null, "monitoring", "measurement", true, null, measure, null, String.valueOf(value)) ;
	}

	
	public MonitoringLogEvent(String machine, String user, Date originalTime, String originatingIP, String category, String action, boolean success, Guid transactionID, String id1, String id2, String... args) {
		super(machine, user, originalTime, originatingIP, category, action, success, transactionID, id1, id2, args);
	}

	public MonitoringLogEvent(ActionLogEvent event, String id1, String id2, String... args) {
		super(event, id1, id2, args);
	}
	
	public String getMeasure() 
	{
		return this.getId1();
	}
		
	/**
	 * Parses arg1 back, returning 0.0 when it is missing or not numeric. A null value passed to
	 * the constructor becomes the text "null", which fails parsing and reads back as 0.0.
	 */
	public Double getValue() 
	{
		try
		{
			return Double.valueOf(this.getArg1());
		}
		catch (NumberFormatException|NullPointerException exc)
		{
			return 0.0;
		}
	}
	

}
