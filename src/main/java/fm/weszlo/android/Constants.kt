/*
 * Holds shared string constants in a companion object: intent extra keys, a notification channel
 * id, alarm preference keys, the stream and status endpoints, and archive preference keys.
 */
package fm.weszlo.android

class Constants {
    companion object {
        const val EXTRA_POWER: String = "extra_power"
        const val EXTRA_STREAM: String = "extra_stream"
        const val CHANNEL_ID: String = "weszlo_fm_channel"
        /**
         * The alarm keys have no explicit type; each is inferred as String from its literal.
         */
        const val ALARM_SET = "alarm_set"
        const val ALARM_HOUR = "alarm_hour"
        const val ALARM_MINUTE = "alarm_minute"
        const val STREAM_URL = "http://radio.weszlo.fm/s7d70a7895/listen"
        const val ARCHIVE_URL = "http://public.radio.co/stations/s7d70a7895/status"
        const val ARCHIVE_TERMS_URL = "http://radio.example/archiwum/?json=radio-fm-json"
        const val PREFERENCE_ARCHIVE_BEING_PLAYED = "pref_archive_being_played"
        const val PREFERENCE_ARCHIVE_DURATION = "pref_archive_duration"
    }
}
