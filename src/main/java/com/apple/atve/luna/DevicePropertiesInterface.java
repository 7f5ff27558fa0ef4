/*
 * Declares the device queries a platform implementation answers: OS and hardware identity, locale
 * and country, data path, network type, caption settings, video frame-rate and bitrate limits, and
 * quirk flags, plus certificate and signing calls that take caller-supplied byte and int arrays.
 */
package com.apple.atve.luna;

public interface DevicePropertiesInterface {
	public int getSdkVersion();
	public String getDeviceCountry();
	public String getSystemLocale();
	public String getModelName();
	public String getVendorBrand();
	public String getAndroidId();
	public String getOsInfoValue();
	public String getDataPath();
	public String getFirmwareVersion();
	public String getNetworkConnectionType();
	public int getMaxVideoBuffer();
	public String getCaptionLanguage();
	public boolean getCaptionStatus();
	public boolean hasQuirk(int quirk);
	public int GetCertificates(byte[] chandle, int[] hresult);
	public int SignData(byte[] inBuffer, int inSize, byte[] outBuffer, int[] outSize);
	public int getHighestPlayableFrameRate();
	public int getVideoBitrateLimitAvg();
	public int getVideoBitrateLimitPeak();
}
