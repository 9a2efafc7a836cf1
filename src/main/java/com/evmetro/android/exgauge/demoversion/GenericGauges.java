/*
 * Builds fixed lists of OBD-II mode 01 gauges grouped by kind, and tracks which PIDs the vehicle
 * reports as supported. The constructor creates every list and fills each category from parallel
 * arrays of title, name, request command, PID and unit. It then splits the general list into up to
 * four pages of at most maxNumPowerGauges entries. The three setSupportedPid methods keep the
 * first non-zero four-byte bitmap for PIDs 1–32, 33–64 and 65–96 as a '1'/'0' string, and
 * isPidSupported reads one bit from those strings. The getters hand out the field lists
 * themselves.
 */
package com.evmetro.android.exgauge.demoversion;

import java.util.ArrayList;

public class GenericGauges {
	private ArrayList<Gauge> fuelTrimGauges;
	private ArrayList<Gauge> o2SensorGauges;
	private ArrayList<Gauge> airFuelRatioGauges;
	private ArrayList<Gauge> catalystTempGauges;
	private ArrayList<Gauge> coolantTempGauges;
	/**
	 * Pages of otherGauges built by initMoreGauges; the fourth page takes whatever is left after
	 * three full pages.
	 */
	private ArrayList<Gauge> moreGauge1;
	private ArrayList<Gauge> moreGauge2;
	private ArrayList<Gauge> moreGauge3;
	private ArrayList<Gauge> moreGauge4;
	private ArrayList<Gauge> otherGauges;
	/**
	 * Each holds the one-character placeholder "S" until a bitmap arrives, then a 32-character
	 * '1'/'0' string; the string length is what tells the two states apart.
	 */
	private String supportedPid00;
	private String supportedPid20;
	private String supportedPid40;


	
	/*
	 * This constructor will init all generic gauges
	 * */
	public GenericGauges(int maxNumPowerGauges)
	{
		fuelTrimGauges 			= new ArrayList<Gauge>();
		o2SensorGauges 			= new ArrayList<Gauge>();
		airFuelRatioGauges 		= new ArrayList<Gauge>();
		catalystTempGauges 		= new ArrayList<Gauge>();
		coolantTempGauges  		= new ArrayList<Gauge>();
		moreGauge1 				= new ArrayList<Gauge>();
		moreGauge2 				= new ArrayList<Gauge>();
		moreGauge3				= new ArrayList<Gauge>();
		moreGauge4				= new ArrayList<Gauge>();
		otherGauges = new ArrayList<Gauge>();
		// The single-character value marks a bitmap as not yet received: the setSupportedPid
		// methods only overwrite a length-1 string and isPidSupported only reads a length-32 one.
		supportedPid00 = "S";
		supportedPid20 = "S";
		supportedPid40 = "S";
		
		initFuelTrimGauges();
		initO2SensorGauges();
		initAirFuelRatioGauges();
		initCatalystTempGauges();
		initCoolantTempGauges();
		initOtherGauges();
		// Must run after initOtherGauges, because the paging copies entries out of otherGauges.
		initMoreGauges(maxNumPowerGauges);
		
		
	}
	
	/**
	 * Splits otherGauges into consecutive pages of max gauges. j is the index of the next unplaced
	 * gauge, and the test j + max - 1 >= size asks whether the rest fits in one page; if so it all
	 * goes to the current page and paging stops. With 12 gauges and max 5, the pages get indices
	 * 0-4, 5-9 and 10-11, and moreGauge4 stays empty.
	 */
	private void initMoreGauges(int max)
	{
		if(max >= otherGauges.size())
		{
			// No copy is made, so moreGauge1 and otherGauges name the same list and a change
			// through either getter shows in both.
			moreGauge1 = otherGauges;
		}
		else
		{
			int j  = 0 ;
			for(j = 0; j < max; ++j)
			{
				moreGauge1.add(otherGauges.get(j));
			}
			if(j + max -1 >= otherGauges.size())
			{
				for(; j < otherGauges.size(); ++j)
				{
					moreGauge2.add(otherGauges.get(j));
				}
			}
			else
			{
				for( ; j < 2*max ; ++j)
				{
					moreGauge2.add(otherGauges.get(j));
				}
				
				if(j + max - 1 >= otherGauges.size())
				{
					for( ; j < otherGauges.size(); ++j)
					{
						moreGauge3.add(otherGauges.get(j));
					}
				}
				else
				{
					for( ; j < 3*max; ++j)
					{
						moreGauge3.add(otherGauges.get(j));
					}
					// Both branches put every remaining gauge into the fourth page, so it can hold
					// more than max. With 12 gauges and max 2 it holds indices 6-11, and with max
					// 0 all 12 gauges land there.
					if(j + max - 1 >= otherGauges.size())
					{
						for( ; j < otherGauges.size(); ++j)
						{
							moreGauge4.add(otherGauges.get(j));
						}
					}
					else
					{
						for( ;j < otherGauges.size(); ++j)
						{
							moreGauge4.add(otherGauges.get(j));
						}
					}
				}
			}
		}
	}
	
	private void initOtherGauges()
	{
		// Entry i of every array describes the same gauge, and each PID is the decimal form of the
		// hex PID in its command; for example, "010C" gives 12. The loop runs to
		// gaugeTitles.length, so any shorter array throws on indexing.
		String[] gaugeTitles = {"Engine Revolution RPM", "Vehicle speed", "Calculated Engine load", "MAF air flow rate",
				"Throttle position", "Runtime since engine start", "Fuel level", "Barometric pressure", "Fuel rail pressure", "Relative accelerator pedal position",
				"Engine fuel rate", "Timing advance"};
		String[] gaugeName = {"RPM", "Speed", "Load", "MAF", "Throttle", "Runtime","Fuel level", "Barometric",
				"Fuel pressure", "Accelerator", "Fuel rate", "Timing"};
			
		String[] gaugeObdcmd ={"010C\r", "010D\r", "0104\r", "0110\r", "0111\r", "011F\r", "012F\r","0133\r","0159\r", "015A\r", "015E\r", "010E\r"};
		String[] gaugeUnit ={"Rpm", "Km/h", "%", "grams/s", "%", "seconds", "%", "KPa", "KPa", "%", "L/h", "Deg"};
		int[] gaugeId = {12, 13, 6, 7, 6, 8, 6, 9, 10, 6, 11, 14};
		int[] gaugePid = {12, 13, 4, 16, 17, 31, 47, 51, 89, 90, 94, 14};

		for(int i = 0; i < gaugeTitles.length; ++i)
		{
			Gauge gauge = new Gauge();
			gauge.setGaugeName(gaugeName[i]);
			gauge.setTitle(gaugeTitles[i]);
			gauge.setObdcmd(gaugeObdcmd[i]);
			gauge.setPid(gaugePid[i]);
			gauge.setGaugeId(gaugeId[i]);
			gauge.setUnit(gaugeUnit[i]);
			
			otherGauges.add(gauge);
		}	
	}
	
	/**
	 * All four temperature gauges share gauge id 5 and one unit; only the title, name, command and
	 * PID vary per entry.
	 */
	private void initCoolantTempGauges()
	{
		String[] gaugeTitles ={"Engine Coolant Temperature", "Intake Air Temperature",
				"Ambient Air Temperature", "Engine Oil Temperature"};
		String[] gaugeName = {"Eng. Coolant", "Intake Air", "Ambient Air", "Eng. Oil"};
		String[] gaugeObdcmd ={"0105\r", "010F\r", "0146\r", "015C\r"};
		int[] gaugePid = {5, 15, 70, 92};
		
		for(int i = 0; i < gaugeTitles.length; ++i)
		{
			Gauge gauge = new Gauge();
			gauge.setGaugeName(gaugeName[i]);
			gauge.setTitle(gaugeTitles[i]);
			gauge.setObdcmd(gaugeObdcmd[i]);
			gauge.setPid(gaugePid[i]);
			gauge.setGaugeId(5);
			gauge.setUnit(" \u1d52C");
			
			coolantTempGauges.add(gauge);
		}
	}
	
	
	private void initCatalystTempGauges()
	{
		String[] gaugeTitles = {"Catalyst Temperature - Bank 1 Sensor 1","Catalyst Temperature - Bank 1 Sensor 2","Catalyst Temperature - Bank 2 Sensor 1","Catalyst Temperature - Bank 2 Sensor 2" };
		String[] gaugeObdcmd = {"013C\r", "013D\r", "013E\r", "013F\r"};
		
		for(int i = 0; i < gaugeTitles.length; ++i)
		{
			Gauge gauge = new Gauge();
			gauge.setGaugeName("Catalyst");
			gauge.setTitle(gaugeTitles[i]);
			gauge.setObdcmd(gaugeObdcmd[i]);
			// 60+i yields PIDs 60 to 63, which match commands 013C to 013F, so the command array
			// must follow the title order.
			gauge.setPid(60+i);
			gauge.setGaugeId(4);
			gauge.setUnit(" \u1d52C");
			
			catalystTempGauges.add(gauge);
		}
	}

	
	private void initAirFuelRatioGauges()
	{
		String[] gaugeTitles ={"A/F Ratio - Bank 1 Sensor 1","A/F Ratio - Bank 1 Sensor 2","A/F Ratio - Bank 1 Sensor 3","A/F Ratio - Bank 1 Sensor 4",
				               "A/F Ratio - Bank 2 Sensor 1","A/F Ratio - Bank 2 Sensor 2","A/F Ratio - Bank 2 Sensor 3","A/F Ratio - Bank 2 Sensor 4" };
		
		String[] gaugeObdcmd ={"0124\r", "0125\r", "0126\r", "0127\r", "0128\r","0129\r", "012A\r", "012B\r"};
		
		// General ratio gauge, not tied to a specific bank
		Gauge gauge = new Gauge();
		gauge.setGaugeName("Ratio");
		gauge.setTitle("A/F Ratio Bank general");
		gauge.setObdcmd("0144\r");
		gauge.setPid(68);
		gauge.setGaugeId(3);
		gauge.setUnit("");
		
		// Added before the loop, so the general gauge sits at index 0 and the per-sensor gauges
		// follow at indices 1 to 8.
		airFuelRatioGauges.add(gauge);
		
		for(int i = 0; i < gaugeTitles.length; ++i)
		{
			Gauge gauge1 = new Gauge();
			gauge1.setGaugeName("Ratio");
			gauge1.setTitle(gaugeTitles[i]);
			gauge1.setObdcmd(gaugeObdcmd[i]);
			// 36+i yields PIDs 36 to 43, the decimal values of commands 0124 to 012B.
			gauge1.setPid(36+i);
			gauge1.setGaugeId(3);
			gauge1.setUnit("");
			
			airFuelRatioGauges.add(gauge1);
		}
	}
	
	private void initO2SensorGauges()
	{
		String[] gaugeTitles ={"O2 Sensor - Bank 1 Sensor 1","O2 Sensor - Bank 1 Sensor 2","O2 Sensor - Bank 1 Sensor 3","O2 Sensor - Bank 1 Sensor 4",
				               "O2 Sensor - Bank 2 Sensor 1","O2 Sensor - Bank 2 Sensor 2","O2 Sensor - Bank 2 Sensor 3","O2 Sensor - Bank 2 Sensor 4" };
		
		String[] gaugeObdcmd ={"0114\r", "0115\r", "0116\r", "0117\r", "0118\r","0119\r", "011A\r", "011B\r"};
		
		for(int i = 0; i < gaugeTitles.length ; ++i)
		{
			Gauge gauge = new Gauge();
			gauge.setGaugeName("O2 Sensor");
			gauge.setTitle(gaugeTitles[i]);
			gauge.setObdcmd(gaugeObdcmd[i]);
			// 20+i yields PIDs 20 to 27, which match commands 0114 to 011B.
			gauge.setPid(20+i);
			gauge.setGaugeId(2);
			gauge.setUnit("V");
			
			o2SensorGauges.add(gauge);
		}
	}
	
	//Fuel Trim
	private void initFuelTrimGauges()
	{
		String gaugeTitles[] = {"Short term fuel trim - Bank 1", "Long term fuel trim - Bank 1", "Short term fuel trim - Bank 2",
				"Long term fuel trim - Bank2"};
		String gaugeObdcmd[] = {"0106\r", "0107\r", "0108\r", "0109\r"};
		
		for (int i = 0; i < gaugeTitles.length; ++i) {
			Gauge gauge = new Gauge();
			gauge.setGaugeName("Fuel Trim");
			gauge.setTitle(gaugeTitles[i]);
			gauge.setObdcmd(gaugeObdcmd[i]);
			// i + 6 yields PIDs 6 to 9, which match commands 0106 to 0109.
			gauge.setPid(i + 6);
			gauge.setGaugeId(1);
			gauge.setUnit("%");
			fuelTrimGauges.add(gauge);
		}
	}
	
	// Turns the four bitmap bytes into a 32-character string of '1'/'0', most significant bit first
	private String setSupportedStr(int[] buff)
	{
		StringBuilder sb = new StringBuilder();
		for(int i  = 0; i < 4; ++i)
		{
			int tmp = buff[i];
			for(int j = 0; j < 8; ++j)
			{
				// Only bit 7 is tested and the value shifts left each round, so the low eight bits
				// of each element are read from high to low; 0x80 gives "10000000" and 0x05 gives
				// "00000101". Bits above the eighth never reach bit 7, and buff needs at least
				// four elements.
				if( (tmp & 0x80) == 0x80)
					sb.append("1");
				else 
					sb.append("0");
				tmp = tmp<<1;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Stores the bitmap for PIDs 1 to 32 only once, because the length-1 test means the first
	 * non-zero bitmap is kept and later calls change nothing.
	 */
	public void setSupportedPid00(int[] buff)
	{
		int sum = buff[0] +buff[1]+buff[2]+buff[3];
		// When the four elements sum to 0 the placeholder stays, so a later non-zero reply can
		// still be stored.
		if(sum == 0)
			return;
		if(supportedPid00.length()==1)
		{
			supportedPid00 = setSupportedStr(buff);
			return;
		}
	}
	
	/**
	 * Applies the same rule as setSupportedPid00 to the bitmap for PIDs 33 to 64.
	 */
	public void setSupportedPid20(int[] buff)
	{
		int sum = buff[0] +buff[1]+buff[2]+buff[3];
		if(sum == 0)
			return;
		if(supportedPid20.length()==1)
		{
			supportedPid20 = setSupportedStr(buff);
			return;
		}

	}
	
	/**
	 * Applies the same rule as setSupportedPid00 to the bitmap for PIDs 65 to 96.
	 */
	public void setSupportedPid40(int[] buff)
	{
		int sum = buff[0] +buff[1]+buff[2]+buff[3];
		if(sum == 0)
			return;
		if(supportedPid40.length()==1)
		{
			supportedPid40 = setSupportedStr(buff);
			return;
		}

	}
	
	/**
	 * Returns false while the matching block still holds the placeholder, and for any PID above
	 * 96.
	 */
	public boolean isPidSupported(int pid)
	{
		// Pick the 32-PID bitmap block and the bit position within it
		int x = (pid - 1)/32;
		// PID 12 gives block 0, position 11, and PID 33 gives block 1, position 0. For PID 0, Java
		// division gives block 0 and remainder -1, so charAt throws once supportedPid00 is loaded;
		// pid must be 1 or more.
		int y = (pid - 1)%32;
		switch(x)
		{
			case 0:
				if(supportedPid00.length() == 32)
				{
					if(supportedPid00.charAt(y) == '1')
						return true;
					else 
						return false;
				}
				return false;
			case 1: 
				if(supportedPid20.length() == 32)
				{
					if(supportedPid20.charAt(y) == '1')
						return true;
					else return false;
				}
				return false;
			case 2: 
				if(supportedPid40.length() == 32)
				{
					if(supportedPid40.charAt(y)=='1')
						return true;
					else return false;
				}
				return false;
			default:
				return false;
		}	
	}	
	public ArrayList<Gauge> getFuelTrimGauges() {
		return fuelTrimGauges;
	}

	public ArrayList<Gauge> getO2SensorGauges() {
		return o2SensorGauges;
	}

	public ArrayList<Gauge> getAirFuelRatioGauges() {
		return airFuelRatioGauges;
	}

	public ArrayList<Gauge> getCatalystTempGauges() {
		return catalystTempGauges;
	}
	
	public ArrayList<Gauge> getCoolantTempGauges() {
		return coolantTempGauges;
	}

	public ArrayList<Gauge> getOtherGauges() {
		return otherGauges;
	}

	/**
	 * These page getters return the lists filled by initMoreGauges; any page past the last used
	 * one is empty, not null.
	 */
	public ArrayList<Gauge> getMoreGauge1()
	{
		return moreGauge1;
	}
	
	public ArrayList<Gauge> getMoreGauge2()
	{
		return moreGauge2;
	}
	
	public ArrayList<Gauge> getMoreGauge3()
	{
		return moreGauge3;
	}
	
	public ArrayList<Gauge> getMoreGauge4()
	{
		return moreGauge4;
	}
	
	
	
	
	
	
}
