/*
 * Holds the static lookup tables behind the camera's effect pickers and app lists. Each group of
 * same-length arrays describes one list of options, and one option is a single index read across
 * every array in its group. Shape (11 entries) and beauty (5) pair drawable and string resource
 * ids with a literal label. Filter (12), effect (12) and AR scene (21) add asset and license file
 * names, and effect and AR scene also keep the bare identifier those names begin with. Share (9)
 * and live (6) pair labels and icons with Android package names. Every field is static and not
 * final, so all readers share the same arrays, and any reordering must be applied to the whole
 * group.
 */
package app.effect.config;

import qmcx.com.trackercamera.R;

/**
 * Every member is a class-level array read as EffectConfig.name with no instance, and no method
 * keeps the arrays in step, so the only link between related arrays is the shared index
 * convention.
 */
public class EffectConfig {

    /** shape **/
    public static int[] shapeIcons = new int[]{
            R.mipmap.beauty_shape_face,
            R.mipmap.beauty_shape_eye,
            R.mipmap.beauty_shape_jaw,
            R.mipmap.beauty_shape_face_little,
            R.mipmap.beauty_shape_face_thin,
            R.mipmap.beauty_shape_forehead,
            R.mipmap.beauty_shape_nose,
            R.mipmap.beauty_shape_nose_long,
            R.mipmap.beauty_shape_eye_corner,
            R.mipmap.beauty_shape_mouse_shape,
            R.mipmap.beauty_shape_mouse_corner
    };

    /**
     * String resource ids for the shape labels, matched by index with shapeIcons. Position 2 pairs
     * the jaw icon with the chin-length label, so inserting an entry here without inserting at the
     * same position in shapeIcons and shapeDegreeNames shifts every later pairing.
     */
    public static int[] shapeNameIds = new int[]{
            R.string.shape_Face_Size,
            R.string.shape_Eye_Size,
            R.string.shape_Chin_Length,
            R.string.shape_Face_Length,
            R.string.shape_Face_Width,
            R.string.shape_Forehead_Height,
            R.string.shape_Nose_Width,
            R.string.shape_Nose_Length,
            R.string.shape_Eye_Corner,
            R.string.shape_Mouth_Size,
            R.string.shape_Mouth_Corner
    };

    /**
     * Literal English labels, one per shape slot, kept as plain strings rather than resource ids.
     * Index 8 reads Eye Corner Stretch Degree and index 10 reads Mouth Corner Lift Degree while
     * the rest are warp degrees, so each label has to be matched by position and cannot be derived
     * from the resource name.
     */
    public static String []shapeDegreeNames = new String[] {
            "Face Size Warp Degree",
            "Eye Size Warp Degree",
            "Chin Length Warp Degree",
            "Face Length Warp Degree",
            "Face Width Warp Degree",
            "Forehead Height Warp Degree",
            "Nose Width Warp Degree",
            "Nose Length Warp Degree",
            "Eye Corner Stretch Degree",
            "Mouth Size Warp Degree",
            "Mouth Corner Lift Degree"
            };

    /** beauty **/
    public static int []beautyIcons = new int[] {
            R.mipmap.strength,
            R.mipmap.whitening,
            R.mipmap.reddening,
            R.mipmap.beauty_adjust_color,
            R.mipmap.beauty_sharpen,
    };

    /**
     * String resource ids for the five beauty options, in the same order as beautyIcons. The third
     * id is named ruddy while its icon is named reddening, so pairing goes by position only.
     */
    public static int []beautyNameIds = new int[] {
            R.string.beauty_strength,
            R.string.beauty_whitening,
            R.string.beauty_ruddy,
            R.string.beauty_correctionColor,
            R.string.beauty_sharpness
    };
    /**
     * Literal labels read by position alongside beautyIcons and beautyNameIds. Indices 0 to 2 name
     * strength, whitening and reddening values. Indices 3 and 4 read as on/off switches (Default
     * Beauty Enabled, Default Sharpen Enabled) beside the color-correction and sharpness entries,
     * so the last two slots carry a different kind of setting than the first three.
     */
    public static String []beautyNames = new String[] {
            "Beauty Strength",
            "Beauty Whitening",
            "Beauty Reddening",
            "Default Beauty Enabled",
            "Default Sharpen Enabled"
    };

    /** filter **/
    public static int []filterIcons = new int[] {
            R.mipmap.img_no,
            R.mipmap.img_filter_fair,
            R.mipmap.img_filter_ice_cream,
            R.mipmap.img_filter_morning_sunlight,
            R.mipmap.img_filter_wind_whispers,
            R.mipmap.img_filter_b_w,
            R.mipmap.img_filter_ins_reyes,
            R.mipmap.img_filter_nectarine,
            R.mipmap.img_filter_chelsea,
            R.mipmap.img_filter_youth,
            R.mipmap.img_filter_ins_jaipur,
            R.mipmap.img_filter_tsukiji,
    };

    /**
     * Twelve filter label ids matching filterIcons. Index 0 is the None entry, and it is the only
     * slot whose names in filterEffectFiles and filterLicenseFiles are empty strings.
     */
    public static int []filterNameIds = new int[] {
            R.string.filter_None,
            R.string.filter_Fair,
            R.string.filter_Ice_Cream,
            R.string.filter_Morning_Sunlight,
            R.string.filter_Wind_Whispers,
            R.string.filter_B_W,
            R.string.filter_ins_Reyes,
            R.string.filter_Nectarine,
            R.string.filter_Chelsea,
            R.string.filter_Youth,
            R.string.filter_ins_Jaipur,
            R.string.filter_Tsukiji
    };


    /**
     * Asset file name for each filter slot. Each name starts with the same identifier as the
     * license name at the same index in filterLicenseFiles, followed by an optional numeric part
     * and then .videofx. Index 4 has no numeric part while index 5 has one, so the name cannot be
     * rebuilt from the identifier and must be stored whole.
     */
    public static String []filterEffectFiles = new String[] {
            "",
            "0FBCC8A1-C16E-4FEB-BBDE-D04B91D98A40.1.videofx",
            "6439CF7E-42D5-4239-8187-358323292FF4.1.videofx",
            "FAE50247-F14C-40CE-AD43-29CA3E604838.2.videofx",
            "BD9D5DA9-581E-4B80-95D4-218D95FC78F2.videofx",
            "394EB525-1B7A-4AA1-BBAD-3FD75527A60C.4.videofx",
            "12FCD2E7-1F80-4DFC-A8FD-C820CF754855.1.videofx",
            "D65436B7-D19F-47E0-9A2A-28CECC73D4F2.1.videofx",
            "B7F1F498-B310-4E2D-9A75-7D8AFBBC71D8.2.videofx",
            "C9CE10F1-7C77-423C-BB7F-7F090C33D5C5.4.videofx",
            "F7204261-41D8-454A-99DC-3522444739EB.2.videofx",
            "E1202F90-F2C8-4A14-BFCB-8F62BBD72F56.4.videofx"
    };

    /**
     * License file name for each filter slot: the identifier that begins filterEffectFiles at the
     * same index, followed by .lic, with the numeric part dropped.
     */
    public static String []filterLicenseFiles = new String[] {
            "",
            "0FBCC8A1-C16E-4FEB-BBDE-D04B91D98A40.lic",
            "6439CF7E-42D5-4239-8187-358323292FF4.lic",
            "FAE50247-F14C-40CE-AD43-29CA3E604838.lic",
            "BD9D5DA9-581E-4B80-95D4-218D95FC78F2.lic",
            "394EB525-1B7A-4AA1-BBAD-3FD75527A60C.lic",
            "12FCD2E7-1F80-4DFC-A8FD-C820CF754855.lic",
            "D65436B7-D19F-47E0-9A2A-28CECC73D4F2.lic",
            "B7F1F498-B310-4E2D-9A75-7D8AFBBC71D8.lic",
            "C9CE10F1-7C77-423C-BB7F-7F090C33D5C5.lic",
            "F7204261-41D8-454A-99DC-3522444739EB.lic",
            "E1202F90-F2C8-4A14-BFCB-8F62BBD72F56.lic"

    };

    /** effect **/
    public static int []effectIcons = new int[] {
            R.mipmap.img_no,
            R.mipmap.img_effects_scatter,
            R.mipmap.img_effects_snowflake,
            R.mipmap.img_effects_money,
            R.mipmap.img_effects_rain,
            R.mipmap.img_effects_paper,
            R.mipmap.img_effects_star,
            R.mipmap.img_effects_snow,
            R.mipmap.img_effects_mottled,
            R.mipmap.img_effects_gorgeous,
            R.mipmap.img_effects_film,
            R.mipmap.img_effects_straining
    };

    /**
     * Label ids for the twelve effect slots, matched by index with effectIcons,
     * effectVideoFxFiles, effectLicenseFiles and effectGuids. Index 0 is the None slot.
     */
    public static int []effectNameIds = new int[] {
            R.string.effects_None,
            R.string.effects_scatter,
            R.string.effects_snowflake,
            R.string.effects_money,
            R.string.effects_rain,
            R.string.effects_paper,
            R.string.effects_star,
            R.string.effects_snow,
            R.string.effects_mottled,
            R.string.effects_gorgeous,
            R.string.effects_film,
            R.string.effects_straining
    };


    /**
     * Asset name for each effect slot, made of the identifier, an optional numeric part, then
     * .videofx. The identifier is the string at the same index in effectGuids. At index 1 it is
     * followed directly by .videofx, while at index 2 a .1 sits between them.
     */
    public static String []effectVideoFxFiles = new String[] {
            "",
            "F845C51E-AFA0-44A5-B18A-87F7E1FA702F.videofx",
            "D41B1BC6-23AC-4508-9C8A-F6430BB37C3F.1.videofx",
            "3440983B-34AF-44E3-A335-E7C9A7F865B9.5.videofx",
            "81C313F8-8C4C-4C56-9639-B962BEC4C1D4.4.videofx",
            "F66EAE75-A536-461B-8DC4-77DEA9852502.1.videofx",
            "F5522A2B-C007-40A2-827C-B8A9CA372D4D.1.videofx",
            "D8FDD2E7-DE0E-42D0-8AB1-3E5D6F4108EC.3.videofx",
            "1BA76F50-932B-4D68-B8E5-D03D24B71489.2.videofx",
            "EE7EA318-B86C-409C-B013-22FEEDD6832E.2.videofx",
            "DDBA78BB-9B83-4E29-B39B-4152AF1AFD00.1.videofx",
            "35716E29-D415-442E-9837-B4202EA6A465.1.videofx",
    };

    /**
     * License name for each effect slot: effectGuids at the same index plus .lic. All three effect
     * file arrays must change together whenever an entry is added, removed or reordered.
     */
    public static String []effectLicenseFiles = new String[] {
            "",
            "F845C51E-AFA0-44A5-B18A-87F7E1FA702F.lic",
            "D41B1BC6-23AC-4508-9C8A-F6430BB37C3F.lic",
            "3440983B-34AF-44E3-A335-E7C9A7F865B9.lic",
            "81C313F8-8C4C-4C56-9639-B962BEC4C1D4.lic",
            "F66EAE75-A536-461B-8DC4-77DEA9852502.lic",
            "F5522A2B-C007-40A2-827C-B8A9CA372D4D.lic",
            "D8FDD2E7-DE0E-42D0-8AB1-3E5D6F4108EC.lic",
            "1BA76F50-932B-4D68-B8E5-D03D24B71489.lic",
            "EE7EA318-B86C-409C-B013-22FEEDD6832E.lic",
            "DDBA78BB-9B83-4E29-B39B-4152AF1AFD00.lic",
            "35716E29-D415-442E-9837-B4202EA6A465.lic"
    };


    /**
     * Bare identifier for each effect slot, equal to the text before the first dot in
     * effectVideoFxFiles at the same index. Index 0 is empty so that it lines up with the None
     * slot, which keeps position n meaning the same option in all five effect arrays.
     */
    public static String []effectGuids = new String[]{
            "",
            "F845C51E-AFA0-44A5-B18A-87F7E1FA702F",
            "D41B1BC6-23AC-4508-9C8A-F6430BB37C3F",
            "3440983B-34AF-44E3-A335-E7C9A7F865B9",
            "81C313F8-8C4C-4C56-9639-B962BEC4C1D4",
            "F66EAE75-A536-461B-8DC4-77DEA9852502",
            "F5522A2B-C007-40A2-827C-B8A9CA372D4D",
            "D8FDD2E7-DE0E-42D0-8AB1-3E5D6F4108EC",
            "1BA76F50-932B-4D68-B8E5-D03D24B71489",
            "EE7EA318-B86C-409C-B013-22FEEDD6832E",
            "DDBA78BB-9B83-4E29-B39B-4152AF1AFD00",
            "35716E29-D415-442E-9837-B4202EA6A465",
    };



    /** ArScene **/
    public static int [] arsceneIcons = new int[] {
            R.mipmap.img_no,
            R.mipmap.fawn,
            R.mipmap.bear,
            R.mipmap.retro_girl,
            R.mipmap.hiphop_skull,
            R.mipmap.make_up,
            R.mipmap.v_team,
            R.mipmap.pop_glasses,
            R.mipmap.glasses,
            R.mipmap.bumblebee,
            R.mipmap.cyber_helmet,
            R.mipmap.fox,
            R.mipmap.skull,
            R.mipmap.spider,
            R.mipmap.skull_mask,
            R.mipmap.keaton_mask,
            R.mipmap.iron_man,
            R.mipmap.gundam,
            R.mipmap.camouflage_cap,
            R.mipmap.terror_mask,
            R.mipmap.faceless_man,
    };

    /**
     * Twenty-one AR scene label ids, matched by index with arsceneIcons, arsceneFiles,
     * arsceneLicenseFiles and arsceneGuids. The last entry, faceless man, sits at index 20.
     */
    public static int [] arsceneNameIds = new int[] {
            R.string.Arscene_None,
            R.string.Arscene_fawn,
            R.string.Arscene_bear,
            R.string.Arscene_retro_girl,
            R.string.Arscene_hiphop_skull,
            R.string.Arscene_make_up,
            R.string.Arscene_v_team,
            R.string.Arscene_pop_glasses,
            R.string.Arscene_glasses,
            R.string.Arscene_bumblebee,
            R.string.Arscene_cyber_helmet,
            R.string.Arscene_fox,
            R.string.Arscene_skull,
            R.string.Arscene_spider,
            R.string.Arscene_skull_mask,
            R.string.Arscene_keaton_mask,
            R.string.Arscene_iron_man,
            R.string.Arscene_gundam,
            R.string.Arscene_camouflage_cap,
            R.string.Arscene_terror_mask,
            R.string.Arscene_faceless_man
    };

    /**
     * Asset name for each AR scene slot, made of the identifier, a numeric part, then .arscene.
     * Unlike the effect list, every non-empty entry here has a numeric part, and its value varies:
     * index 9 carries 113 and index 15 carries 30. It therefore has to be stored rather than
     * computed.
     */
    public static String []arsceneFiles = new String[] {
            "",
            "7269C2C7-6249-4ABF-9329-325898DAD9E6.4.arscene",
            "1AF85C69-0ADB-4968-9988-E18FE4CF6477.4.arscene",
            "864E35C6-2210-4BF4-9FE5-714056B3AF77.7.arscene",
            "EA962143-6CCA-42E4-B7FC-9615B9EEA231.3.arscene",
            "289829A7-EA10-423E-96EA-5BBB23A1B86D.10.arscene",
            "464EDF75-34AF-40AD-BCEB-5BD8712BF723.2.arscene",
            "73F1C799-B7F0-4F12-9679-F9840F61D557.5.arscene",
            "73EA28A3-2201-4D4D-B43F-57C1C705D109.3.arscene",
            "22EC4FDC-3235-4E2A-A646-F9B55D5D3E1D.113.arscene",
            "3C307C65-194F-4781-AFC9-5EFB0DC99EE8.1.arscene",
            "7242B80E-A804-4CB5-B7DD-DFACC1B6BF6F.1.arscene",
            "3A66960A-E129-4040-B523-1C87544FB008.2.arscene",
            "9201BF10-0DF3-4DB7-BC28-E1117DD8BE1E.1.arscene",
            "00C96B57-3E1E-4E3D-A4D8-D1E3BB3589BA.3.arscene",
            "709FF00F-DD2A-44BE-A548-E6D481E06549.30.arscene",
            "D18BD048-4176-4E14-B705-7E2A4DF08274.2.arscene",
            "6F8624EC-6B19-4AFA-8C57-7F32DCFD9E41.2.arscene",
            "233C8731-7D9E-4D6D-85B6-87D104FC3CCF.2.arscene",
            "E8F97C3E-46F0-4349-84FF-3FBB60EC6B68.2.arscene",
            "E9FD0A9F-DAA8-41F9-B2A4-FABF9DE8F72B.2.arscene"
    };

    /**
     * License name for each AR scene slot: arsceneGuids at the same index plus .lic.
     */
    public static String []arsceneLicenseFiles = new String[] {
            "",
            "7269C2C7-6249-4ABF-9329-325898DAD9E6.lic",
            "1AF85C69-0ADB-4968-9988-E18FE4CF6477.lic",
            "864E35C6-2210-4BF4-9FE5-714056B3AF77.lic",
            "EA962143-6CCA-42E4-B7FC-9615B9EEA231.lic",
            "289829A7-EA10-423E-96EA-5BBB23A1B86D.lic",
            "464EDF75-34AF-40AD-BCEB-5BD8712BF723.lic",
            "73F1C799-B7F0-4F12-9679-F9840F61D557.lic",
            "73EA28A3-2201-4D4D-B43F-57C1C705D109.lic",
            "22EC4FDC-3235-4E2A-A646-F9B55D5D3E1D.lic",
            "3C307C65-194F-4781-AFC9-5EFB0DC99EE8.lic",
            "7242B80E-A804-4CB5-B7DD-DFACC1B6BF6F.lic",
            "3A66960A-E129-4040-B523-1C87544FB008.lic",
            "9201BF10-0DF3-4DB7-BC28-E1117DD8BE1E.lic",
            "00C96B57-3E1E-4E3D-A4D8-D1E3BB3589BA.lic",
            "709FF00F-DD2A-44BE-A548-E6D481E06549.lic",
            "D18BD048-4176-4E14-B705-7E2A4DF08274.lic",
            "6F8624EC-6B19-4AFA-8C57-7F32DCFD9E41.lic",
            "233C8731-7D9E-4D6D-85B6-87D104FC3CCF.lic",
            "E8F97C3E-46F0-4349-84FF-3FBB60EC6B68.lic",
            "E9FD0A9F-DAA8-41F9-B2A4-FABF9DE8F72B.lic"
    };


    /**
     * Bare identifier for each AR scene slot, the text before the first dot of arsceneFiles at the
     * same index. For example, index 1 holds the part of the fawn scene's file name that comes
     * before .4.arscene.
     */
    public static String []arsceneGuids = new String[] {
            "",
            "7269C2C7-6249-4ABF-9329-325898DAD9E6",
            "1AF85C69-0ADB-4968-9988-E18FE4CF6477",
            "864E35C6-2210-4BF4-9FE5-714056B3AF77",
            "EA962143-6CCA-42E4-B7FC-9615B9EEA231",
            "289829A7-EA10-423E-96EA-5BBB23A1B86D",
            "464EDF75-34AF-40AD-BCEB-5BD8712BF723",
            "73F1C799-B7F0-4F12-9679-F9840F61D557",
            "73EA28A3-2201-4D4D-B43F-57C1C705D109",
            "22EC4FDC-3235-4E2A-A646-F9B55D5D3E1D",
            "3C307C65-194F-4781-AFC9-5EFB0DC99EE8",
            "7242B80E-A804-4CB5-B7DD-DFACC1B6BF6F",
            "3A66960A-E129-4040-B523-1C87544FB008",
            "9201BF10-0DF3-4DB7-BC28-E1117DD8BE1E",
            "00C96B57-3E1E-4E3D-A4D8-D1E3BB3589BA",
            "709FF00F-DD2A-44BE-A548-E6D481E06549",
            "D18BD048-4176-4E14-B705-7E2A4DF08274",
            "6F8624EC-6B19-4AFA-8C57-7F32DCFD9E41",
            "233C8731-7D9E-4D6D-85B6-87D104FC3CCF",
            "E8F97C3E-46F0-4349-84FF-3FBB60EC6B68",
            "E9FD0A9F-DAA8-41F9-B2A4-FABF9DE8F72B"
    };




    /** share **/
    public static int []shareAppNameIds = new int[] {
            R.string.tiktok,
            R.string.instagram,
            R.string.facebook,
            R.string.youtube,
            R.string.snapchat,
            R.string.periscope,
            R.string.twitch,
            R.string.zoom_app,
            R.string.other_app
    };
    /**
     * Icons for the nine share targets, in the order of shareAppNameIds. The last slot pairs the
     * other_app label with the img_otherapp icon.
     */
    public static int []shareAppIcons = new int[] {
            R.mipmap.img_tiktok,
            R.mipmap.img_instagram,
            R.mipmap.img_facebook,
            R.mipmap.img_youtube,
            R.mipmap.img_snapchat,
            R.mipmap.img_periscope,
            R.mipmap.img_twitch,
            R.mipmap.img_zoom,
            R.mipmap.img_otherapp
    };
    /**
     * Android package name for each share target at the same index. The final other_app slot holds
     * an empty string instead of a package name.
     */
    public static String []sharePackageNames = new String[] {
            "com.ss.android.ugc.trill",
            "com.instagram.android",
            "com.facebook.katana",
            "com.google.android.youtube",
            "com.snapchat.android",
            "tv.periscope.android",
            "tv.twitch.android.app",
            "us.zoom.videomeetings",
            ""
    };

    /** live **/
    public static int []liveAppNameIds = new int[] {
            R.string.douyin,
            R.string.kuaishou,
            R.string.taobao,
            R.string.weixin,
            R.string.qq,
            R.string.other_app
    };
    /**
     * Icons for the six live targets, in the order of liveAppNameIds. The last slot reuses
     * img_otherapp, the same icon as the share list's last slot, and both are paired with
     * R.string.other_app.
     */
    public static int []liveAppIcons = new int[] {
            R.mipmap.ic_douyin,
            R.mipmap.ic_kuaishou,
            R.mipmap.ic_taobaozhibo,
            R.mipmap.ic_weixin,
            R.mipmap.ic_qq,
            R.mipmap.img_otherapp
    };
    /**
     * Android package name for each live target at the same index, with an empty string in the
     * final other_app slot as in sharePackageNames. The live and share lists are separate groups,
     * so their indices do not correspond to each other.
     */
    public static String []livePackageNames = new String[] {
            "com.ss.android.ugc.aweme",
            "com.smile.gifmaker",
            "com.taobao.live",
            "com.tencent.mm",
            "com.tencent.mobileqq",
            ""
    };
}
