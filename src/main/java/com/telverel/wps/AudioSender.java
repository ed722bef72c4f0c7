package com.telverel.wps;

/** Streams recorded 16-bit PCM to the receiver. */
public class AudioSender
{
	public boolean IsAudioSending() { return false; }
	public int StartAudioSender(String szIP, short usPort, int nRate, int nChannels, int nBits, int nBufferSize) throws WPSException { return -1; }
	public void StopAudioSender() {}
}
