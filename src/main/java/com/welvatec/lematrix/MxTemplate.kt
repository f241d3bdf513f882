/*
 * Describes one matrix model's command set as an immutable data class, with format strings holding
 * placeholders like {in}, {out}, {outs} and {scene}. It also converts the template to and from a
 * JSON object keyed by capitalised names. toJson writes every field, and fromJson reads the same
 * keys back. When a key is absent, fromJson falls back to the constructor defaults, so a
 * toJson/fromJson round trip gives back an equal template. isValid needs both mode and swOne to be
 * non-blank. defaults supplies four sample templates for the 7100, 7200H, 7200H-UDP and 7200Y
 * modes.
 */
package com.welvatec.lematrix

import org.json.JSONObject

/**
 * 矩阵物理指令模板。
 *
 * ⚠ 注意：此模板（Mode/SwOne/SwMut/MSplice/SwAll/Call/Save/OutOff/OutOffAll/
 * PresetClear/StatusQuery/Through）的取值与格式，必须严格按对应矩阵的官方说明书填写，
 * 否则指令无法被设备识别。
 *
 * 字段：
 *  - Mode:        型号/协议模式（必填，如 7100、7200H、7200Y）
 *  - Firm:        厂商标签（预置为 WELVATEC）
 *  - IsHex:       协议是否为十六进制（true=hex; false=ASCII）
 *  - Bps/TCPPort/UDPPort: 通讯参数（默认 9600 / TCP-5000 / UDP-6000）
 *  - SwOne:       单一切换命令格式，占位符 {in}{out}
 *  - SwOneVideo:  仅视频切换命令格式，占位符 {in}{out}
 *  - SwMut:       多路切换命令格式，{in}{outs}
 *  - MSplice:     多路切换中各输出之间的拼接串
 *  - SwAll:       全体切换命令格式，{in}
 *  - Call/Save:   调出/保存预设命令格式，{scene}
 *  - OutOff/OutOffAll: 关闭输出/关闭全部输出
 *  - PresetClear: 清除预设，{scene}
 *  - StatusQuery: 状态查询
 *  - Through:     直通/一一对应
 *  - Remark:      备注/示例指令
 *
 * 持久化为 JSON 对象。
 */
data class MxTemplate(
    val mode: String,            // 型号/模式（必填）
    val firm: String = "WELVATEC",  // 厂商标签
    val isHex: Boolean = false,  // 是否十六进制
    val bps: Int = 9600,
    val tcpPort: Int = 5000,
    val udpPort: Int = 6000,
    val swOne: String = "{in}V{out}.",
    val swOneVideo: String = "",               // 仅视频切换
    val swMut: String = "{in}V{outs}.",
    val mSplice: String = ",",                 // 多路切换拼接串
    val swAll: String = "{in}All.",
    val call: String = "Recall{scene}.",
    val save: String = "Save{scene}.",
    val outOff: String = "",           // 关闭输出 [占位符 {out}]
    val outOffAll: String = "",        // 关闭全部输出
    val presetClear: String = "",      // 清除预设 [占位符 {scene}]
    val statusQuery: String = "",      // 状态查询
    val through: String = "",          // 直通/一一对应等
    val remark: String = ""            // 备注/示例指令
) {
    /** Mode 与 SwOne 均非空白时即可构建指令 */
    val isValid: Boolean get() = mode.isNotBlank() && swOne.isNotBlank()

    /**
     * Serialises every field, including empty strings, so each key is always present in the
     * output. The key names here must match those read in fromJson exactly. If one side is
     * renamed, the value is silently lost on reload and replaced by the default, for example SwOne
     * coming back as "{in}V{out}.".
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("Mode", mode)
        put("Firm", firm)
        // Stored as a JSON boolean rather than a string, matching the optBoolean read in fromJson.
        put("IsHex", isHex)
        put("Bps", bps)
        // Ports and baud rate are stored as JSON numbers. fromJson reads them back with optInt, so
        // the 115200 of the 7200H templates survives unchanged.
        put("TCPPort", tcpPort)
        put("UDPPort", udpPort)
        // isValid is not checked before serialising, so a template with a blank SwOne is still
        // written out and reloads as the same invalid template.
        put("SwOne", swOne)
        put("SwOneVideo", swOneVideo)
        put("SwMut", swMut)
        // The splice string joins several outputs inside {outs}. The 7200Y sample uses "&", giving
        // the remark's example 1X2&3&5. instead of 1V2,3,5.
        put("MSplice", mSplice)
        put("SwAll", swAll)
        put("Call", call)
        put("Save", save)
        // An empty string is written rather than the key being skipped, so a reload keeps it
        // empty; the default for this key is also "".
        put("OutOff", outOff)
        put("OutOffAll", outOffAll)
        put("PresetClear", presetClear)
        put("StatusQuery", statusQuery)
        put("Through", through)
        // Remark is free text and may contain newlines, which JSONObject escapes on output and
        // restores on parse.
        put("Remark", remark)
    }

    /**
     * Holds the factory functions, so callers can build templates from JSON or get the samples
     * without an existing instance.
     */
    companion object {
        /**
         * Each missing key falls back to the same value as the constructor default, except Mode,
         * which falls back to "" and therefore makes isValid false. optInt also accepts numeric
         * strings, so "Bps":"19200" gives 19200, while "Bps":"abc" falls back to 9600. optBoolean
         * likewise accepts the string "true".
         */
        fun fromJson(o: JSONObject): MxTemplate = MxTemplate(
            mode = o.optString("Mode", ""),
            firm = o.optString("Firm", "WELVATEC"),
            isHex = o.optBoolean("IsHex", false),
            bps = o.optInt("Bps", 9600),
            tcpPort = o.optInt("TCPPort", 5000),
            udpPort = o.optInt("UDPPort", 6000),
            swOne = o.optString("SwOne", "{in}V{out}."),
            swOneVideo = o.optString("SwOneVideo", ""),
            swMut = o.optString("SwMut", "{in}V{outs}."),
            mSplice = o.optString("MSplice", ","),
            swAll = o.optString("SwAll", "{in}All."),
            call = o.optString("Call", "Recall{scene}."),
            save = o.optString("Save", "Save{scene}."),
            outOff = o.optString("OutOff", ""),
            outOffAll = o.optString("OutOffAll", ""),
            presetClear = o.optString("PresetClear", ""),
            statusQuery = o.optString("StatusQuery", ""),
            through = o.optString("Through", ""),
            remark = o.optString("Remark", "")
        )

        /** 预置的示例模板，**仅作参考示例**，
         *  具体指令以所用矩阵的《控制指令集》为准。 */
        fun defaults(): List<MxTemplate> = listOf(
            MxTemplate(
                mode = "7100",
                firm = "WELVATEC",
                isHex = false,
                bps = 9600,
                tcpPort = 5000,
                udpPort = 6000,
                swOne = "{in}V{out}.",
                swMut = "{in}V{outs}.",
                mSplice = ",",
                swAll = "{in}All.",
                call = "Recall{scene}.",
                save = "Save{scene}.",
                remark = "7100 系列指令模板 (WELVATEC)\n" +
                        "示例: 1V1. / 1V2,3,5. / 1VAll. / Recall2. / Save3."
            ),
            MxTemplate(
                mode = "7200H",
                firm = "WELVATEC",
                isHex = false,
                bps = 115200,
                tcpPort = 5000,
                udpPort = 6000,
                // B = 音视频同切，V = 仅视频
                swOne = "{in}B{out}.",
                swOneVideo = "{in}V{out}.",       // 仅视频
                swMut = "{in}B{outs}.",
                mSplice = ",",
                swAll = "{in}All.",
                call = "Recall{scene}.",
                save = "Save{scene}.",
                outOff = "0B{out}.",
                outOffAll = "All$.",
                presetClear = "Clear{scene}.",
                statusQuery = "Status.",
                through = "All#.",
                remark = "7200H 系列指令模板 (按《7200H 控制代码》协议集, 115200 8N1)\n" +
                        "音视频切换: [in]B[out].   仅视频: [in]V[out].\n" +
                        "多路: [in]B[outs]. (逗号分隔)   全出: [in]All.\n" +
                        "关闭输出: 0B[out]. / All$.   预案: Save[N]. / Recall[N]. / Clear[N].\n" +
                        "状态查询: Status.   一一对应直通: All#.\n" +
                        "矩阵配置: *Version; *Type; /:BellOn; /:%Lock; /#Reset; 等 (设置内)"
            ),
            MxTemplate(
                mode = "7200H-UDP",
                firm = "WELVATEC",
                isHex = false,
                bps = 115200,
                tcpPort = 5000,    // 网络口模板: UDP 端口 = TCP 端口 (=5000)
                udpPort = 5000,
                swOne = "{in}V{out}.",
                swOneVideo = "{in}V{out}.",
                swMut = "{in}V{outs}.",
                mSplice = ",",
                swAll = "{in}All.",
                call = "Recall{scene}.",
                save = "Save{scene}.",
                outOff = "0V{out}.",
                outOffAll = "AllV$.",
                presetClear = "Clear{scene}.",
                statusQuery = "Status.",         // 回包 V:[in]->[out]!
                through = "AllV#.",
                remark = "7200H 网络口模板 (UDP 5000, 固定 UDP, 简单常用 V 协议)。\n" +
                        "切换: 1V1.   多路: 1V2,3.   全出: 1All.\n" +
                        "关闭: 0V1. / AllV$.   预案: Save[N]. / Recall[N]. / Clear[N].\n" +
                        "状态查询: Status. (回包 V:[X]->[Y]!)   直通: AllV#.\n" +
                        "搜索: 广播 SEARCHMX; → 50081 收 8字节头(含设备IP)+instatus。"
            ),
            MxTemplate(
                mode = "7200Y",
                firm = "WELVATEC",
                isHex = false,
                bps = 115200,
                tcpPort = 5000,    // 网络口: TCP 5000 / UDP 4000
                udpPort = 4000,
                swOne = "{in}X{out}.",
                swMut = "{in}X{outs}.",
                mSplice = "&",   // 7200Y 多路用 & 分隔
                swAll = "{in}All.",
                call = "ReCall{scene}.",
                save = "Save{scene}.",
                remark = "7200Y 系列指令模板 (WELVATEC, UDP 4000)\n" +
                        "示例: 1X1. / 1X2&3&5. / 1All. / ReCall2. / Save3."
            )
        )
    }
}
