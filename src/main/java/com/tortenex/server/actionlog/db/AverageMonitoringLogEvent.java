/*
 * Collapses a list of monitoring events for one measure into a single summary event. The
 * constructor records identity and time span from the list and computes the mean, min, max and
 * population standard deviation. The overridden getters then serve these values with action
 * "average" and the midpoint time, and arg1 to arg5 hold the average, min, max, and average minus
 * and plus one sigma.
 */
package com.tortenex.server.actionlog.db;

import com.tortenex.server.util.CollectionUtil;

import java.util.Date;
import java.util.LinkedList;

public class AverageMonitoringLogEvent extends MonitoringLogEvent
{

	private String	m_machineName;
	private String	m_category;
	private String	m_measureName;
	private Integer	m_numberOfEvents;
	private Date	m_firstDate;
	private Date	m_averageDate;
	private Date	m_lastDate;
	private Double	m_average;
	private Double	m_max;
	private Double	m_min;
	private Double	m_sigma;

	public AverageMonitoringLogEvent(LinkedList<MonitoringLogEvent> events)
	{
		// The String cast selects the four-argument measurement constructor rather than the one
		// copying an ActionLogEvent. Its machine, category, action, time, id1 and arg1 are all
		// overridden below.
		super((String) null, null, null, null);

		if (!CollectionUtil.isEmpty(events)) {
			gatherDescriptiveData(events);
			crunch(events);

		}
	}

	/**
	 * Takes machine, category and measure from the first event only, and the time span from the
	 * first and last elements, so events are expected in time order. For example, times of 1000
	 * and 3000 ms give an average date of 2000 ms.
	 */
	private void gatherDescriptiveData(LinkedList<MonitoringLogEvent> events)
	{
		m_machineName = events.getFirst().getMachine();
		m_category = events.getFirst().getCategory();
		m_measureName = events.getFirst().getId1();
		m_numberOfEvents = events.size();
		m_firstDate = events.getFirst().getOriginalTime();
		m_lastDate = events.getLast().getOriginalTime();
		m_averageDate = new Date((m_firstDate.getTime() + m_lastDate.getTime()) / 2L);
	}

	private void crunch(LinkedList<MonitoringLogEvent> events)
	{
		double	aggregate;
		double	deviation;
		double	sumOfSquaredDeviations;
		double	value;

		aggregate = 0.0;
		// Seeding min from the first value and max from the last still works when first exceeds
		// last. The first loop pass sees the first value above max and sets max to it, which
		// leaves min equal to max.
		m_min = events.getFirst().getValue();
		m_max = events.getLast().getValue();

		for (MonitoringLogEvent event : events)
		{
			value = event.getValue();
			aggregate = aggregate + value;
			if (value > m_max) {
				m_max = value;
			} else if (value < m_min) {
				m_min = value;
			}
		}

		m_average = aggregate / m_numberOfEvents;

		// population standard deviation
		sumOfSquaredDeviations = 0.0;
		for (MonitoringLogEvent event : events)
		{
			deviation = (event.getValue() - m_average);
			sumOfSquaredDeviations += deviation * deviation;
		}

		// Divides by n, not n-1. Values 2, 4 and 6 give mean 4 and squared deviations 4+0+4=8, so
		// sigma is sqrt(8/3) ≈ 1.633, arg4 ≈ 2.367 and arg5 ≈ 5.633.
		m_sigma = Math.sqrt(sumOfSquaredDeviations / m_numberOfEvents);

	}

	public String getMeasureName() 
	{
		return m_measureName;
	}

	public Date getFirstDate() 
	{
		return new Date(m_firstDate.getTime());
	}

	public Date getAverageDate() 
	{
		return new Date(m_averageDate.getTime());
	}

	public Date getLastDate() 
	{
		return new Date(m_lastDate.getTime());
	}

	public Integer getNumberOfEvents() 
	{
		return m_numberOfEvents;
	}


	public Double getAverage() 
	{
		return m_average;
	}

	public Double getMax() 
	{
		return m_max;
	}

	public Double getMin() 
	{
		return m_min;
	}

	public Double getStandardDeviation() 
	{
		return m_sigma;
	}

	@Override
	public String getMachine() 
	{
		return m_machineName; 
	}
	
	@Override	
	public String getCategory() 
	{
		return m_category; 
	}
	
	@Override
	public String getAction() 
	{ 
		return "average"; 
	}

	@Override
	public Date getOriginalTime() 
	{
		return new Date(m_averageDate.getTime()); 
	}
	
	@Override
	public String getId1() 
	{
		return m_measureName; 
	}

	@Override
	public String getArg1() 
	{ 
		return String.valueOf(m_average); 
	}

	@Override
	public String getArg2() 
	{ 
		return String.valueOf(m_min); 
	}

	@Override
	public String getArg3() 
	{ 
		return String.valueOf(m_max); 
	}

	@Override	
	public String getArg4()
	{
		return String.valueOf(m_average - m_sigma); 
	}

	@Override
	public String getArg5()
	{
		return String.valueOf(m_average + m_sigma); 
	}

}
