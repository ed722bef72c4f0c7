/*
 * Turns frame durations into frames-per-second figures. Callers reset with setInit, mark
 * setStartTime, pass each duration to setValue, and then call setEndTime, which computes the
 * figures the getters return. Durations are divided by 1000, so they are treated as milliseconds.
 */
package com.telverel.util;

public class Benchmark {
	int avg =0;
	long max =0;
	long min =0;
	long startTime =0;
	long endTime = 0;
	long total =0;
	int num_Frame =0;
	long lastDuration = 0;
	float lastMinFPS = 0;
	float lastMaxFPS = 0;
	float lastAvgFPS = 0;
	/**
	 * Leaves startTime and the last computed figures alone, so the getters keep returning the
	 * previous run until setEndTime runs again.
	 */
	public void setInit(){
		avg =0;
		max =0;
		min =0;
		total =0;
		num_Frame =0;
	}
	
	public void setStartTime(long time){
		startTime = time;
	}
	
	public void setEndTime(long time){
		endTime = time;
		lastDuration = endTime-startTime;
		// The slowest frame gives the lowest rate: a max of 50 gives 1/(50/1000) = 20. A max of
		// zero means no samples were recorded and yields 0.
		lastMinFPS = max==0? 0:1/((float)max/1000);
		lastMaxFPS = min==0? 0:1/((float)min/1000);
		// The average rate is frames over total seconds: 10 frames totalling 300 give 1/(0.3/10) ≈
		// 33.3.
		lastAvgFPS = num_Frame ==0?0:1/(((float)total/1000)/(float)num_Frame);
	}

	
	public void setValue(long val){
			// Zero marks min as unset, so the first sample always seeds it.
			if(min==0){
				min = val;
			}else if(min>val){
				min = val;
			}
			if(max ==0){
				max = val;
			}else if(max<val){
				max = val;
				
			}
			total+=val;
			num_Frame++;
		
	}
	
	

	public float getAvg(){
		return lastAvgFPS;
	}
	public float getMax(){
		return lastMaxFPS;
	}
	public float getMin(){
		return lastMinFPS;
		
	}
	
	public long getDuration(){
		return lastDuration;
	}
}
