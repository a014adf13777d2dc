// Stand-in for the native stack's codec ids; each id is one bit of the codec mask.
package org.doubango.tinyWRAP;

public enum tdav_codec_id_t {
    tdav_codec_id_amr_nb_oa,
    tdav_codec_id_amr_nb_be,
    tdav_codec_id_amr_wb_oa,
    tdav_codec_id_amr_wb_be,
    tdav_codec_id_gsm,
    tdav_codec_id_pcma,
    tdav_codec_id_pcmu,
    tdav_codec_id_ilbc,
    tdav_codec_id_speex_nb,
    tdav_codec_id_speex_wb,
    tdav_codec_id_speex_uwb,
    tdav_codec_id_g729ab,
    tdav_codec_id_g722,
    tdav_codec_id_h261,
    tdav_codec_id_h263,
    tdav_codec_id_h263p,
    tdav_codec_id_h264_bp,
    tdav_codec_id_h264_mp,
    tdav_codec_id_mp4ves_es,
    tdav_codec_id_theora,
    tdav_codec_id_vp8;

    public final int swigValue() {
        return 1 << ordinal();
    }
}
