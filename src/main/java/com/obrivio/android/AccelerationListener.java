/*
 * Turns accelerometer, gravity, linear-acceleration and magnetic-field readings into gravity-free
 * acceleration samples, in device axes and world axes, and writes selected samples to the
 * database. The constructor picks the sensors and builds a wake lock, start() registers them, and
 * stop() unregisters them and flushes pending output. onSensorChanged keeps the latest vectors in
 * fields and estimates gravity with cascaded low-pass filters when no gravity sensor exists. Every
 * tenth processing sample goes either into a bounded history or straight to storage. A sample at
 * or above the alert threshold (in g) writes the whole history plus itself, then sends the
 * following tenth-samples directly to storage under a group id chained through the database.
 */
package com.obrivio.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.lib.Constants;
import com.obrivio.android.lib.SqliteAdapter;

import java.util.Date;
import java.util.LinkedList;

public class AccelerationListener implements SensorEventListener, Constants.Tracker
{
    // Number of averaged samples kept in the history
    private static final int HISTORY_LENGTH = 20;
    /**
     * Processing samples counted between two stored ones, so only every tenth sample without an
     * alert is buffered or written.
     */
    private static final int HISTORY_SKIP = 10;
    /**
     * Alert threshold in multiples of g, shared by all instances. The constructor and every
     * processing sample overwrite it from the "alert_accel" preference. If that yields 0, every
     * sample is an alert, since a magnitude is never negative.
     */
    private static double FAST_ACCEL_G = 0.5;
    
    private Sensor mAccelerometer, mMagneticField;
    /**
     * Not reference counted (see constructor), so the single release in stop() frees it however
     * many times start() acquired it.
     */
    protected PowerManager.WakeLock mFullWakeLock;

    /**
     * Time in seconds of the last accelerometer sample fed to the filters; 0 means none yet, so
     * the next sample seeds the filters instead of filtering.
     */
    private double mAccTimeS;
    /**
     * mUpdates counts processing samples since the last stored one; mUpdatesToPrint counts how
     * many more stored points go straight to the database after an alert.
     */
    private int mUpdates, mUpdatesToPrint;

    /**
     * Latest gravity in m/s² in device axes, either from the gravity sensor or from the low-pass
     * estimate.
     */
    private double[] mGravity = new double[3];
    private double[] mLinearAcceleration = new double[3];
    /**
     * Linear acceleration in world axes; it keeps its last value whenever no rotation matrix can
     * be built.
     */
    private double[] mLinearAccelerationRotated = new double[3];
    private double[] mMagnetic = new double[3];
    
    /**
     * Row-major 3x3 rotation matrix filled by getRotationMatrix and reused for every sample.
     */
    private float[] matrixR = new float[9];
    private float[] matrixI = new float[9];
    private float[] matrixValues = new float[3];
    
    private Sensor mGravitySensor = null;
    private Sensor mLinearSensor = null;

    /**
     * Group id passed to the database and replaced by its return value; set back to -1 when a run
     * of direct writes ends.
     */
    private long accelGroup = -1;    

    /**
     * Oldest entry first, capped at HISTORY_LENGTH.
     */
    private LinkedList<ThreeD> mHistoryAverage = new LinkedList<ThreeD>();
    
    /**
     * One coefficient set shared by all six biquad stages, so a single setSamplingPeriod call
     * retunes every axis at once; 1.5 is passed as the cutoff fc.
     */
    private SecondOrderLowPassFilter mLowPass = new SecondOrderLowPassFilter( Constants.M_SQRT1_2, 1.5);
    private CascadedBiquadFilter mX = new CascadedBiquadFilter(mLowPass);
    private CascadedBiquadFilter mY = new CascadedBiquadFilter(mLowPass);    
    private CascadedBiquadFilter mZ = new CascadedBiquadFilter(mLowPass);

    public AccelerationListener(Context context)
    {
        // ContextManager must hold a context before SystemServices is used below.
        ContextManager.ensureContext(context);
        
        mAccTimeS = mUpdates = 0;    
        allocateSensors();

        // From Honeycomb on this is a CPU-only partial lock with ACQUIRE_CAUSES_WAKEUP; earlier
        // versions get a screen-dim lock.
        mFullWakeLock = ContextManager.SystemServices.power().newWakeLock(  
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK
                : PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK),
             AccelerationListener.class.getSimpleName() );
        mFullWakeLock.setReferenceCounted(false);
        
        FAST_ACCEL_G = Preferences.get("alert_accel", 0D);
    }
        
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void allocateSensors() 
    {		
        // Gravity and linear-acceleration sensor types exist only from Gingerbread on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            if (ContextManager.SystemServices.sensor().getSensorList(Sensor.TYPE_GRAVITY).size() > 0)
            {
                mGravitySensor = ContextManager.SystemServices.sensor().getDefaultSensor(Sensor.TYPE_GRAVITY);
                Constants.debugLog("using TYPE_GRAVITY sensor");
            }
            
            if (ContextManager.SystemServices.sensor().getSensorList(Sensor.TYPE_LINEAR_ACCELERATION).size() > 0)
            {
                mLinearSensor = ContextManager.SystemServices.sensor().getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                Constants.debugLog("using TYPE_LINEAR_ACCELERATION sensor");
            }
        }
        
        // The raw accelerometer is needed whenever either virtual sensor is missing, to estimate
        // gravity, derive linear acceleration, or both. With both sensors present it stays null.
        if (mLinearSensor == null || mGravitySensor == null)
        {
            mAccelerometer = ContextManager.SystemServices.sensor().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);    
        }
        
        // May be null; start() and stop() then skip it and mMagnetic stays all zeros.
        mMagneticField = ContextManager.SystemServices.sensor().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);        
    }

    /*
     * Acquire the wake lock and register for sensor updates.
     */
    @Override
    public void start()
    {
        mFullWakeLock.acquire();
        // a restart seeds the gravity filters again, as the first start does
        mAccTimeS = 0;

        // The null checks matter because allocateSensors leaves unavailable sensors null.
        if (mAccelerometer != null)
            ContextManager.SystemServices.sensor().registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        
        if (mMagneticField != null)
            ContextManager.SystemServices.sensor().registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
        
        if (mGravitySensor != null)
            ContextManager.SystemServices.sensor().registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        
        if (mLinearSensor != null)
            ContextManager.SystemServices.sensor().registerListener(this, mLinearSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /*
     * Unregister the sensors, store pending updates and release the wake lock
     */
    @Override
    public void stop()
    {
        if (mAccelerometer != null)
            ContextManager.SystemServices.sensor().unregisterListener(this, mAccelerometer);
        
        if (mMagneticField != null)
            ContextManager.SystemServices.sensor().unregisterListener(this, mMagneticField);
        
        if (mGravitySensor != null)
            ContextManager.SystemServices.sensor().unregisterListener(this, mGravitySensor);
        
        if (mLinearSensor != null)
            ContextManager.SystemServices.sensor().unregisterListener(this, mLinearSensor);

        // Points are still due after an alert, so the history and the current sample are flushed
        // once more. Clearing the count makes a later start() begin in history mode.
        if (mUpdatesToPrint > 0)
        {
            printHistoryPlusCurrentAccelerationUpdates(false);
            mUpdatesToPrint = 0;
        }
        
        mFullWakeLock.release();
    }

    /*
     * Print each of the packets stored in the history
     */
    private void printHistory()
    {
        // Drains oldest first and leaves the list empty, so no buffered sample is written twice.
        while (!mHistoryAverage.isEmpty()) 
        {
            printUpdate(mHistoryAverage.peek());
            mHistoryAverage.removeFirst();
        }
       
    }

    /*
     * This function prints the entire history, plus the current update
     */
    private void printHistoryPlusCurrentAccelerationUpdates(boolean isFast)
    {
        // History is written before the current sample, so stored order follows time order.
        printHistory();
        
        Date now = new Date();
        // Only an alert re-arms the direct-write count; a call without an alert leaves
        // decrementing to the caller.
        if (isFast)
            mUpdatesToPrint = HISTORY_LENGTH;
        
        // The sample carries the number of processing samples since the last stored one; resetting
        // mUpdates starts a new count.
        ThreeD line = new ThreeD(mLinearAcceleration, mGravity, mLinearAccelerationRotated, now, mUpdates);
        
        mUpdates = 0;
        printUpdate(line);
    }

    /*
     * Stores one acceleration sample with its time in seconds; the database returns the group
     * used for the following samples.
     */
    private void printUpdate(ThreeD line)
    {
        // Milliseconds / 1000D gives fractional seconds, e.g. 1500 ms becomes 1.5. Each call
        // passes the previous group and keeps the returned one, chaining consecutive writes.
        accelGroup = SqliteAdapter.getInstance().addAcceleration( line.linearAccel[0], line.linearAccel[1], line.linearAccel[2], line.gravity[0], line.gravity[1], line.gravity[2], line.linearAccelRotated[0], line.linearAccelRotated[1], line.linearAccelRotated[2], line.updates, line.timestamp.getTime() / 1000D, accelGroup);
    }

    /*
     * This tells us that the acceleration data has changed.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Magnetic and gravity events only update the latest vectors; processing runs only on
        // accelerometer or linear-acceleration events.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            mMagnetic[0] = event.values[0];
            mMagnetic[1] = event.values[1];
            mMagnetic[2] = event.values[2];
        }
        else if (event.sensor.getType() == Sensor.TYPE_GRAVITY)
        {
            mGravity[0] = event.values[0];
            mGravity[1] = event.values[1];
            mGravity[2] = event.values[2];
        }
        else
        {
	        // Wall-clock time recorded with buffered samples; the filter uses event.timestamp
	        // instead.
	        Date nowDate = new Date();
	
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION)
            {
	            mLinearAcceleration[0] = event.values[0];
	            mLinearAcceleration[1] = event.values[1];
	            mLinearAcceleration[2] = event.values[2];
            }
        
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
	            // Without a gravity sensor, gravity is estimated with a low-pass filter.
	            if (mGravitySensor == null)
	            {
		            double nowS = event.timestamp * 1E-9; // nanoseconds to seconds
		            // First sample since construction or start(): every filter state is seeded
		            // with the reading, so the estimate starts there instead of ramping up from
		            // zero.
		            if (mAccTimeS == 0D)
		            {
			            mGravity[0] = mX.init(event.values[0]);
			            mGravity[1] = mY.init(event.values[1]);
			            mGravity[2] = mZ.init(event.values[2]);
		            }
		            else
		            {
		                // The actual gap between events is used because delivery intervals vary.
		                // Example: dT 0.2 s with fc 1.5 gives K = tan(0.3π) ≈ 1.376.
		                double dT = nowS - mAccTimeS;		                
		                mLowPass.setSamplingPeriod(dT);		                
		                mGravity[0] = mX.filter(event.values[0]);
		                mGravity[1] = mY.filter(event.values[1]);
		                mGravity[2] = mZ.filter(event.values[2]);
		            }
	
		            mAccTimeS = nowS;
	            }
	      
	            // When a linear sensor exists, its events supply linear acceleration and the raw
	            // accelerometer only feeds the gravity estimate.
	            if (mLinearSensor == null)
	            {	            
		            // Subtract our gravity
		            mLinearAcceleration[0] = event.values[0] - mGravity[0];
		            mLinearAcceleration[1] = event.values[1] - mGravity[1];
		            mLinearAcceleration[2] = event.values[2] - mGravity[2];
	            }
            }
                
            // Exactly one source drives processing: the linear sensor when present, otherwise the
            // accelerometer. This keeps a sample from being counted twice.
            if ((event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && mLinearSensor == null) || event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION)
            {
	            // Re-read on every sample, so a changed alert setting takes effect without a
	            // restart.
	            FAST_ACCEL_G = Preferences.get("alert_accel", 0D);
	            
                // Uses device-axis linear acceleration, so orientation does not change the alert
                // test.
                double mag = linearMagnitude(mLinearAcceleration);
	            mUpdates++;	            
    
                // Needs both the gravity and the magnetic vectors; when it returns false, the
                // rotated values keep their previous result.
                if (SensorManager.getRotationMatrix(
                    matrixR,            // this matrix must be at least 9 long.
                    matrixI,            // this matrix to transform in to device's coordinate system, if you intended to. null allowed.
                    new float[] { (float)mGravity[0], (float)mGravity[1], (float)mGravity[2] },
                    new float[] { (float)mMagnetic[0], (float)mMagnetic[1], (float)mMagnetic[2] } ))
                {
                    // rotate the linear acceleration into world coordinates
                    for (int i =0; i < 3; i++)                      
                        mLinearAccelerationRotated[i] = (mLinearAcceleration[0] * matrixR[(i*3)]) + (mLinearAcceleration[1] * matrixR[(i*3)+1]) +  (mLinearAcceleration[2] * matrixR[(i*3)+2]);
                }
	            
	            // The alert is tested before the skip count, so an alert writes on any sample, not
	            // just on every tenth.
	            if (mag >= FAST_ACCEL_G)
	            {
		            printHistoryPlusCurrentAccelerationUpdates( true );
	            }
	            else if (mUpdates >= HISTORY_SKIP)
	            {
		            // After an alert, each tenth sample is written directly, since the history was
		            // already drained. Example: an alert sets 20, and twenty writes later the
		            // count reaches 0 and the group resets to -1.
		            if (mUpdatesToPrint > 0)
		            {
		                printHistoryPlusCurrentAccelerationUpdates(false);

			            mUpdatesToPrint --;
		                if (mUpdatesToPrint == 0)
		                    accelGroup = -1;
			        } 
		            else 
                    {
			            // Without an alert or pending writes the sample is only buffered; adding a
			            // 21st entry drops the oldest.
			            mHistoryAverage.addLast(new ThreeD(mLinearAcceleration, mGravity, mLinearAccelerationRotated, nowDate, mUpdates));
			            while (mHistoryAverage.size() > HISTORY_LENGTH) 
				            mHistoryAverage.removeFirst();			            

			            mUpdates = 0;
		            }
	            }	            
            }
        }
    }

    /*
     * required overrides
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    }

    /*
     * Helpers
     */
    private double linearMagnitude(double[] linearAccel) 
    {
        // The Euclidean norm divided by standard gravity gives g. Example: (3, 4, 0) m/s² gives 5
        // / 9.80665 ≈ 0.51 g, an alert at a 0.5 threshold.
        return Math.sqrt(Math.pow(linearAccel[0], 2)+
                         Math.pow(linearAccel[1], 2)+
                         Math.pow(linearAccel[2], 2)) / SensorManager.GRAVITY_EARTH;
        
    }


    /**
     * Snapshot of one processing sample. The arrays are cloned so later writes to the listener's
     * fields leave buffered entries unchanged; the Date is kept by reference.
     */
    class ThreeD
    {
	    public double[] linearAccel;
	    public double[] gravity;
	    public double[] linearAccelRotated;
	    public Date timestamp;
	    public int updates;

        public ThreeD(
            double[] linearAccel, 
            double[] gravity, 
            double[] linearAccelRotated, 
            Date timestamp, 
            int updates) 
        {
            this.linearAccel = linearAccel.clone();
            this.gravity = gravity.clone();
            this.linearAccelRotated = linearAccelRotated.clone();
            
            this.timestamp = timestamp;
            this.updates = updates;
        }

        /**
         * Goes through the constructor, so the arrays are cloned again.
         */
        @Override
        public final ThreeD clone() 
        {
            return new ThreeD(linearAccel, gravity, linearAccelRotated, timestamp, updates);
        }

    }    
    
    
    /**
     * Coefficients of a second order low pass filter
     */
    protected class SecondOrderLowPassFilter
    {
        /**
         * Biquad low-pass coefficients from the bilinear transform; iQ holds 1/Q.
         */
        protected double iQ, fc, K, iD, a0, a1, b1, b2;

        protected SecondOrderLowPassFilter(double Q, double fc)
        {
    	    this.iQ = 1D / Q;
    	    this.fc = fc;
        }
        
        protected void setSamplingPeriod(double dT)
        {
    	    // K = tan(π·fc·dT) prewarps the cutoff. a0 + a1 + a0 = 4K²·iD equals 1 + b1 + b2, so
    	    // the DC gain is one and a constant input passes unchanged.
    	    K = Math.tan(Math.PI * fc * dT);
    	    iD = 1D/(K*K + K*iQ + 1);
    	    a0 = K*K * iD;
    	    a1 = 2*a0;
    	    b1 = 2*(K*K - 1) * iD;
    	    b2 = ((K*K) - K*iQ + 1) * iD;
        }
    }

    /**
     * use this second order low pass filter twice to make a cascaded!
     */
    protected class BiquadFilter
    {
        /**
         * The coefficients are shared; this stage owns only its two previous inputs and outputs.
         */
        protected final SecondOrderLowPassFilter s;
        protected double x1, x2, y1, y2;

	    protected BiquadFilter(SecondOrderLowPassFilter s) { this.s = s; }

	    protected double init(double x)
	    {
	        // Setting all four history values to x puts the stage in steady state for x, which
	        // unity DC gain keeps while the input stays x.
	        x2 = x1 = y2 = y1 = x;
	        return x;
	    }
	    
	    protected double filter(double x)
	    {
	        // Direct form I: y = a0·x + a1·x1 + a0·x2 − b1·y1 − b2·y2, then the history shifts by
	        // one.
	        double y = s.a0 * (x2 + x) + s.a1 * x1 - s.b1 * y1 - s.b2 * y2;
	        x2 = x1; y2 = y1; x1 = x; y1 = y;
	        return y;
	    }
	}
    
    /**
     * Two identical stages in series give a steeper, fourth-order roll-off.
     */
    protected class CascadedBiquadFilter
    {
        BiquadFilter firstStage;
        BiquadFilter secondStage;

        CascadedBiquadFilter(SecondOrderLowPassFilter s)
        {
            firstStage = new BiquadFilter(s);
            secondStage = new BiquadFilter(s);
        }
        
        protected double init(double x)
        {
            firstStage.init(x);
            secondStage.init(x);
            return x;
        }
        
        protected double filter(double x)
        {
            return secondStage.filter(firstStage.filter(x));
        }
    }
        
}
