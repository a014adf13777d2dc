// Stand-in for the native stack's session media types.
package org.doubango.tinyWRAP;

public enum twrap_media_type_t {
    twrap_media_audio,
    twrap_media_video,
    twrap_media_audiovideo,
    twrap_media_t38video,
    twrap_media_ussduri,
    twrap_media_sms,
    twrap_media_fthttp,
    twrap_media_msrp
}
