/*
 * Receives Android sensor events and location fixes, converts them into the player's axis
 * conventions and passes them to the player's native methods. Each sensor callback writes its
 * results into fields and queues a reusable Runnable with player.queueEvent; that Runnable reads
 * the fields when it runs, so the fields are shared between the callback and the queued work.
 * Location handling keeps a best-fix filter in lastLocation and reports a numeric status through
 * nativeSetLocationStatus. setAccuracyLevel and setMinDistance take effect at the next
 * startLocationUpdates, and pause and resume use resumeRequested to restart only updates that were
 * running.
 */
package com.unity3d.player;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.List;

final class SensorLocationListener implements SensorEventListener, LocationListener
{
  private final Context context;
  private final UnityPlayer player;
  private final WindowManager windowManager;
  private float accelX;
  private float accelY;
  private float accelZ;
  private long accelTimestamp;
  private float gyroX;
  private float gyroY;
  private float gyroZ;
  private long gyroTimestamp;
  private float gravityX;
  private float gravityY;
  private float gravityZ;
  private long gravityTimestamp;
  private float linearAccX;
  private float linearAccY;
  private float linearAccZ;
  private long linearAccTimestamp;
  private float[] accelValues = new float[3];
  private float[] magnetValues = new float[3];
  private float[] rotationQuaternion = new float[4];
  private float[] rotationVector = new float[4];
  /**
   * Each Runnable is created once and reused; it reads the fields at run time rather than at queue
   * time, so a newer event that arrives before it runs overwrites what it sends.
   */
  private Runnable sensorRunnable = new Runnable()
  {
    public final void run()
    {
      SensorLocationListener.this.player.nativeSensor(SensorLocationListener.this.accelX, SensorLocationListener.this.accelY, SensorLocationListener.this.accelZ, SensorLocationListener.this.accelTimestamp);
    }
  };
  private Runnable gyroRunnable = new Runnable()
  {
    public final void run()
    {
      SensorLocationListener.this.player.nativeGyro(SensorLocationListener.this.gyroX, SensorLocationListener.this.gyroY, SensorLocationListener.this.gyroZ, SensorLocationListener.this.gyroTimestamp);
    }
  };
  private Runnable gravityRunnable = new Runnable()
  {
    public final void run()
    {
      SensorLocationListener.this.player.nativeGravity(SensorLocationListener.this.gravityX, SensorLocationListener.this.gravityY, SensorLocationListener.this.gravityZ, SensorLocationListener.this.gravityTimestamp);
    }
  };
  private Runnable linearAccRunnable = new Runnable()
  {
    public final void run()
    {
      SensorLocationListener.this.player.nativeLinearAcc(SensorLocationListener.this.linearAccX, SensorLocationListener.this.linearAccY, SensorLocationListener.this.linearAccZ, SensorLocationListener.this.linearAccTimestamp);
    }
  };
  private Runnable attitudeRunnable = new Runnable()
  {
    public final void run()
    {
      SensorLocationListener.this.player.nativeAttitude(SensorLocationListener.this.rotationQuaternion[0], SensorLocationListener.this.rotationQuaternion[1], SensorLocationListener.this.rotationQuaternion[2], SensorLocationListener.this.rotationQuaternion[3], 0L);
    }
  };
  /**
   * Slots 0 to 2 hold the raw magnetometer values, slot 3 the heading adjusted for display
   * rotation, and slot 4 that heading plus declination, all in degrees within [0, 360).
   */
  private float[] compassData = new float[5];
  private double lastCompassTimestamp;
  private Runnable compassRunnable = new Runnable()
  {
    public final void run()
    {
      SensorLocationListener.this.player.nativeCompass(SensorLocationListener.this.compassData[0], SensorLocationListener.this.compassData[1], SensorLocationListener.this.compassData[2], SensorLocationListener.this.compassData[3], SensorLocationListener.this.compassData[4], SensorLocationListener.this.lastCompassTimestamp);
    }
  };
  private float[] rotationMatrix = new float[9];
  private float[] orientationAngles = new float[3];
  /**
   * Indexed by display rotation 0 to 3 with the scalar part in slot 3: identity for 0, a half turn
   * about z for 2 and opposite quarter turns about z for 1 and 3.
   */
  private static final float[][] orientationQuaternions = { { 0.0F, 0.0F, 0.0F, 1.0F }, { 0.0F, 0.0F, (float)Math.sqrt(2.0D) * 0.5F, -(float)Math.sqrt(2.0D) * 0.5F }, { 0.0F, 0.0F, 1.0F, 0.0F }, { 0.0F, 0.0F, -(float)Math.sqrt(2.0D) * 0.5F, -(float)Math.sqrt(2.0D) * 0.5F } };
  private int deviceOrientation;
  /**
   * Four rows of signX, signY, source index for x, source index for y, picked by (rotation - 1) &
   * 3. Rotation 1 uses row 0 and keeps x = values[0], y = values[1]; rotation 0 uses row 3, giving
   * x = values[1] and y = -values[0].
   */
  private static final int[] axisSigns = { 1, 1, 0, 1, -1, 1, 1, 0, -1, -1, 0, 1, 1, -1, 1, 0 };
  /**
   * True only for the listed manufacturer and models; the orientation detection below negates y
   * for them.
   */
  private static final boolean isKindleFire = (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) && ((Build.MODEL.equalsIgnoreCase("KFTT")) || (Build.MODEL.equalsIgnoreCase("KFJWI")) || (Build.MODEL.equalsIgnoreCase("KFJWA")));
  private Runnable orientationRunnable = new Runnable()
  {
    public final void run()
    {
      SensorLocationListener.this.player.nativeDeviceOrientation(SensorLocationListener.this.deviceOrientation);
    }
  };
  private Location lastLocation;
  private float minDistance = 0.0F;
  private boolean locationStarted = false;
  private int accuracyLevel = 0;
  private boolean resumeRequested = false;
  /**
   * Set to 0 on stop, 1 once updates are requested, 2 on each fix and 3 when no provider is
   * enabled; pause only records a resume for 1 or 2.
   */
  private int locationStatus = 0;

  protected SensorLocationListener(Context context, UnityPlayer player)
  {
    this.context = context;
    this.player = player;
    this.windowManager = ((WindowManager)this.context.getSystemService("window"));
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  public void onLocationChanged(Location location)
  {
    // The status becomes 2 before filtering, so it is reported even when updateLocation rejects
    // the fix.
    this.locationStatus = 2;
    this.player.nativeSetLocationStatus(this.locationStatus);
    updateLocation(location);
  }

  // Keeps the new fix only if it is better than the last one (newer, more accurate, or from the same provider)
  private void updateLocation(Location location)
  {
    if (location == null)
      return;
    // Accepted if over 2 minutes newer, rejected if over 2 minutes older; otherwise accepted if
    // more accurate or newer without being less accurate. A newer but less accurate fix passes
    // only with nonzero accuracy, at most 200 worse and the same provider: last accuracy 10, new
    // 50 thirty seconds later gives delta 40 and is kept, new 300 gives 290 and is dropped.
    int accept = 1;
    if (this.lastLocation != null)
    {
      long timeDelta = location.getTime() - this.lastLocation.getTime();
      int significantlyNewer = timeDelta > 120000L ? 1 : 0;
      int significantlyOlder = timeDelta < -120000L ? 1 : 0;
      int newer = timeDelta > 0L ? 1 : 0;
      if (significantlyNewer != 0)
        accept = 1;
      else if (significantlyOlder != 0)
        accept = 0;
      else {
        // The cast truncates, so accuracies differing by under 1 count as equal.
        int accuracyDelta = (int)(location.getAccuracy() - this.lastLocation.getAccuracy());
        int lessAccurate = accuracyDelta > 0 ? 1 : 0;
        int moreAccurate = accuracyDelta < 0 ? 1 : 0;
        int significantlyLessAccurate = accuracyDelta > 200 ? 1 : 0;
        int zeroAccuracy = location.getAccuracy() == 0.0F ? 1 : 0;
        String provider = location.getProvider();
        String lastProvider = this.lastLocation.getProvider();
        int sameProvider = (provider == null ? lastProvider == null : provider.equals(lastProvider)) ? 1 : 0;
        if ((moreAccurate != 0) || ((newer != 0) && (lessAccurate == 0)))
          accept = 1;
        else
          accept = newer != 0 ? (zeroAccuracy == 0) && (significantlyLessAccurate == 0) && (sameProvider != 0) ? 1 : 0 : 0;
      }
    }
    if (accept != 0)
    {
      this.lastLocation = location;
      // Time is passed in seconds; coordinates are narrowed to float.
      this.player.nativeSetLocation((float)location.getLatitude(), (float)location.getLongitude(), (float)location.getAltitude(), location.getAccuracy(), location.getTime() / 1000.0D);
    }
  }

  public void onProviderDisabled(String provider)
  {
    // With no previous fix the next one is accepted unconditionally, and the compass stops adding
    // declination until then.
    this.lastLocation = null;
  }

  public void onProviderEnabled(String provider)
  {
  }

  public void onSensorChanged(SensorEvent event)
  {
    int displayRotation = this.windowManager.getDefaultDisplay().getOrientation();
    // The mask turns rotation 0 into row 3 because -1 & 3 is 3.
    int rotationIndex = displayRotation - 1 & 0x3;
    float signX = axisSigns[(rotationIndex * 4 + 0)];
    float signY = axisSigns[(rotationIndex * 4 + 1)];
    float axisX = axisSigns[(rotationIndex * 4 + 2)];
    float axisY = axisSigns[(rotationIndex * 4 + 3)];
    // -0.10197162F converts m/s^2 into units of g (with inverted sign)
    switch (event.sensor.getType())
    {
    case 1:
      // Cloned and kept for the compass case, which builds its rotation matrix from the latest
      // accelerometer values.
      this.accelValues = ((float[])event.values.clone());
      int accelRotation = this.windowManager.getDefaultDisplay().getOrientation();
      int accelIndex = accelRotation - 1 & 0x3;
      float accelSignX = axisSigns[(accelIndex * 4 + 0)];
      float accelSignY = axisSigns[(accelIndex * 4 + 1)];
      float accelAxisX = axisSigns[(accelIndex * 4 + 2)];
      float accelAxisY = axisSigns[(accelIndex * 4 + 3)];
      this.accelX = (accelSignX * -0.10197162F * event.values[((int)accelAxisX)]);
      this.accelY = (accelSignY * -0.10197162F * event.values[((int)accelAxisY)]);
      this.accelZ = (-0.10197162F * event.values[2]);
      this.accelTimestamp = event.timestamp;
      this.player.queueEvent(this.sensorRunnable);
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];
      // A zero vector makes every component NaN, no comparison below succeeds, and
      // deviceOrientation ends as 0.
      float invLength = 1.0F / (float)Math.sqrt(x * x + y * y + z * z);
      x *= invLength;
      y *= invLength;
      z *= invLength;
      int playerOrientation = this.player.getOrientation();
      int orientationOffset = 0;
      // Any other orientation value leaves the offset at 0.
      switch (playerOrientation)
      {
      case 9:
        orientationOffset = 2;
        break;
      case 0:
        orientationOffset = 1;
        break;
      case 1:
        orientationOffset = 0;
        break;
      case 8:
        orientationOffset = 3;
      }
      // Result 3 negates x, result 1 leaves x and y unchanged, and 0 or 2 swap x and y without any
      // sign change.
      int nativeOrientation = accelRotation - orientationOffset & 0x3;
      if (nativeOrientation == 3)
      {
        x = -x;
      }
      else if (nativeOrientation != 1)
      {
        float swap = y;
        y = x;
        x = swap;
      }
      if (isKindleFire)
        y = -y;
      // Pick the axis the gravity vector points along most strongly
      float maxComponent = -1.0F;
      int faceIndex = 0;
      if (maxComponent < x)
      {
        maxComponent = x;
        faceIndex = 1;
      }
      if (maxComponent < -x)
      {
        maxComponent = -x;
        faceIndex = 2;
      }
      if (maxComponent < y)
      {
        maxComponent = y;
        faceIndex = 3;
      }
      if (maxComponent < -y)
      {
        maxComponent = -y;
        faceIndex = 4;
      }
      if (maxComponent < z)
      {
        maxComponent = z;
        faceIndex = 5;
      }
      if (maxComponent < -z)
      {
        maxComponent = -z;
        faceIndex = 6;
      }
      // The vector is unit length, so the strongest component must reach cos 30°, about 0.866, or
      // the result is 0: (0.6, 0.8, 0) gives 0, (0, 0.95, 0.31) gives 3. Ties keep the earlier
      // axis because each test is strict.
      if (maxComponent < 0.5D * Math.sqrt(3.0D))
        this.deviceOrientation = 0;
      else
        this.deviceOrientation = faceIndex;
      this.player.queueEvent(this.orientationRunnable);
      break;
    case 10:
      this.linearAccX = (signX * -0.10197162F * event.values[((int)axisX)]);
      this.linearAccY = (signY * -0.10197162F * event.values[((int)axisY)]);
      this.linearAccZ = (-0.10197162F * event.values[2]);
      this.linearAccTimestamp = event.timestamp;
      this.player.queueEvent(this.linearAccRunnable);
      break;
    case 9:
      this.gravityX = (signX * -0.10197162F * event.values[((int)axisX)]);
      this.gravityY = (signY * -0.10197162F * event.values[((int)axisY)]);
      this.gravityZ = (-0.10197162F * event.values[2]);
      this.gravityTimestamp = event.timestamp;
      this.player.queueEvent(this.gravityRunnable);
      break;
    case 4:
      this.gyroX = (signX * event.values[((int)axisX)]);
      this.gyroY = (signY * event.values[((int)axisY)]);
      this.gyroZ = event.values[2];
      this.gyroTimestamp = event.timestamp;
      this.player.queueEvent(this.gyroRunnable);
      break;
    case 2:
      this.magnetValues = ((float[])event.values.clone());
      this.lastCompassTimestamp = (System.currentTimeMillis() / 1000.0D);
      // accelValues starts as zeros, and no compass event is queued unless getRotationMatrix
      // returns true.
      if (SensorManager.getRotationMatrix(this.rotationMatrix, null, this.accelValues, this.magnetValues))
      {
        SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);
        float heading = (float)Math.toDegrees(this.orientationAngles[0]);
        // Azimuth from getOrientation is converted to degrees, offset by the display rotation and
        // wrapped into [0, 360): azimuth -100 with rotation 3 becomes 170, with rotation 0 becomes
        // 260.
        switch (displayRotation)
        {
        case 1:
          heading += 90.0F;
          break;
        case 2:
          heading += 180.0F;
          break;
        case 3:
          heading += 270.0F;
        }
        while (heading >= 360.0F)
          heading -= 360.0F;
        if (heading < 0.0F)
          heading += 360.0F;
        this.compassData[0] = this.magnetValues[0];
        this.compassData[1] = this.magnetValues[1];
        this.compassData[2] = this.magnetValues[2];
        this.compassData[3] = heading;
        // True heading: apply magnetic declination when a recent location is known
        if ((this.lastLocation != null) && (System.currentTimeMillis() - this.lastLocation.getTime() < 1200000L))
          heading += new GeomagneticField((float)this.lastLocation.getLatitude(), (float)this.lastLocation.getLongitude(), (float)this.lastLocation.getAltitude(), this.lastLocation.getTime()).getDeclination();
        while (heading >= 360.0F)
          heading -= 360.0F;
        if (heading < 0.0F)
          heading += 360.0F;
        this.compassData[4] = heading;
        this.player.queueEvent(this.compassRunnable);
      }
      break;
    case 11:
      this.rotationVector[0] = event.values[0];
      this.rotationVector[1] = event.values[1];
      this.rotationVector[2] = event.values[2];
      // With three values the scalar is rebuilt so the quaternion has unit length: (0.6, 0, 0)
      // gives 0.8, and a vector of length 1 or more gives 0.
      if (event.values.length == 4)
      {
        this.rotationVector[3] = event.values[3];
      }
      else
      {
        float lengthSquared = this.rotationVector[0] * this.rotationVector[0] + this.rotationVector[1] * this.rotationVector[1] + this.rotationVector[2] * this.rotationVector[2];
        this.rotationVector[3] = (lengthSquared < 1.0F ? (float)Math.sqrt(1.0F - lengthSquared) : 0.0F);
      }
      // Rotate the sensor quaternion by the display rotation
      float[] quaternion = this.rotationQuaternion;
      float[] vector = this.rotationVector;
      float[] correction = orientationQuaternions[displayRotation];
      // Product of the sensor quaternion and the correction, with slot 3 as the scalar part;
      // displayRotation must be 0 to 3 to index orientationQuaternions.
      quaternion[0] = (vector[3] * correction[0] + vector[0] * correction[3] + vector[1] * correction[2] - vector[2] * correction[1]);
      quaternion[1] = (vector[3] * correction[1] + vector[1] * correction[3] + vector[2] * correction[0] - vector[0] * correction[2]);
      quaternion[2] = (vector[3] * correction[2] + vector[2] * correction[3] + vector[0] * correction[1] - vector[1] * correction[0]);
      quaternion[3] = (vector[3] * correction[3] - vector[0] * correction[0] - vector[1] * correction[1] - vector[2] * correction[2]);
      this.player.queueEvent(this.attitudeRunnable);
    }
  }

  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  public void setMinDistance(float distance)
  {
    this.minDistance = distance;
  }

  public boolean hasLocationProviders()
  {
    // An empty Criteria with enabledOnly true, so any enabled provider counts.
    return !((LocationManager)this.context.getSystemService("location")).getProviders(new Criteria(), true).isEmpty();
  }

  /**
   * Clears resumeRequested first, so a later resume does nothing unless another pause sets it
   * again. A second start while running only logs, and with no enabled provider the status becomes
   * 3 and nothing is registered.
   */
  public void startLocationUpdates()
  {
    this.resumeRequested = false;
    if (this.locationStarted)
    {
      l.Log(5, "Location_StartUpdatingLocation already started!");
    }
    else if (!hasLocationProviders())
    {
      this.locationStatus = 3;
      this.player.nativeSetLocationStatus(this.locationStatus);
    }
    else
    {
      LocationManager locationManager = (LocationManager)this.context.getSystemService("location");
      this.locationStatus = 1;
      this.player.nativeSetLocationStatus(this.locationStatus);
      List<String> providers = locationManager.getProviders(true);
      if (providers.isEmpty())
      {
        this.locationStatus = 3;
        this.player.nativeSetLocationStatus(this.locationStatus);
      }
      else
      {
        LocationProvider preferredProvider = null;
        // At level 2 the first provider whose accuracy is 2 becomes preferred; at other levels
        // every enabled provider is used.
        if (this.accuracyLevel == 2)
          for (String providerName : providers)
            if (locationManager.getProvider(providerName).getAccuracy() == 2)
            {
              preferredProvider = locationManager.getProvider(providerName);
              break;
            }
        // When a coarse provider was found, skip fine-accuracy providers
        for (String providerName : providers)
        {
          if ((preferredProvider == null) || (locationManager.getProvider(providerName).getAccuracy() != 1))
          {
            // Each registered provider first feeds its last known fix, which may be null and is
            // then ignored, through the same filter; updates use minTime 0, the current
            // minDistance and the main looper.
            updateLocation(locationManager.getLastKnownLocation(providerName));
            locationManager.requestLocationUpdates(providerName, 0L, this.minDistance, this, this.context.getMainLooper());
            this.locationStarted = true;
          }
        }
      }
    }
  }

  /**
   * Values below 500 give level 1, anything else gives 2: 250 gives 1, 1000 gives 2. Only
   * startLocationUpdates reads the level.
   */
  public void setAccuracyLevel(float accuracy)
  {
    if (accuracy < 100.0F)
      this.accuracyLevel = 1;
    else if (accuracy < 500.0F)
      this.accuracyLevel = 1;
    else
      this.accuracyLevel = 2;
  }

  /**
   * Removes every registration for this listener and clears the last fix; resumeRequested is left
   * as it is so pause can set it first.
   */
  public void stopLocationUpdates()
  {
    ((LocationManager)this.context.getSystemService("location")).removeUpdates(this);
    this.locationStarted = false;
    this.lastLocation = null;
    this.locationStatus = 0;
    this.player.nativeSetLocationStatus(this.locationStatus);
  }

  public void pauseLocationUpdates()
  {
    // With status 0 or 3 nothing is stopped and no resume is recorded.
    if ((this.locationStatus == 1) || (this.locationStatus == 2))
    {
      this.resumeRequested = true;
      stopLocationUpdates();
    }
  }

  public void resumeLocationUpdates()
  {
    // Restarts only after a pause stopped running updates.
    if (this.resumeRequested)
    {
      startLocationUpdates();
    }
  }
}
