package com.soldaria.yogacom.pro.app;

/**
 * MusicService's playback in a service of its own, so a voice plays over the music.
 */
public class TeacherVoiceService extends MusicService {
}
