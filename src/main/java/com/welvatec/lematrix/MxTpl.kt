/*
 * Fills control-command templates with parameter values and turns the result into bytes to send.
 * replace runs the same scanner twice, first over brace placeholders and then over bracket ones,
 * optionally formatting numeric values along the way. A `{cs}` or `{crc}` left in the text is
 * resolved later by frameBytes: it converts the text before the token to bytes, computes the sum
 * or CRC over those bytes and splices the check value in as hex before the whole frame is encoded.
 */
package com.welvatec.lematrix

import java.util.Locale

/**
 * 控制指令模板引擎。
 *
 * 两套占位符同时支持：`{name}` / `{name:0Nd}` / `{name:XnnXX}` / `{cs}` / `{crc}` 与
 * `[name]` / `[name:0Nd]` / `[name:XnnXX]`。
 */
object MxTpl {

    /** 按 params 的 k/v 替换模板占位符，先 `{}` 后 `[]`。未知键原样保留；
     *  带格式的数值转换失败时退回不带格式的原值。 */
    fun replace(tmpl: String, params: Map<String, String>): String {
        // Bracket tokens are scanned only after brace substitution, so a substituted value that
        // itself contains `[name]` is expanded too.
        val a = replaceTokens(tmpl, params, '{', '}')
        return replaceTokens(a, params, '[', ']')
    }

    private fun replaceTokens(tmpl: String, params: Map<String, String>, open: Char, close: Char): String {
        val out = StringBuilder(tmpl.length)
        var i = 0
        val n = tmpl.length
        while (i < n) {
            val c = tmpl[i]
            if (c != open) { out.append(c); i++; continue }
            // An open character with no later close character ends the scan, and the rest of the
            // text is copied as is.
            val end = tmpl.indexOf(close, i + 1)
            if (end < 0) { out.append(tmpl, i, n); break }
            val inner = tmpl.substring(i + 1, end)
            val colon = inner.indexOf(':')
            // Only the name is trimmed; the format after the colon is used exactly as written.
            val name = (if (colon >= 0) inner.substring(0, colon) else inner).trim()
            val fmt = if (colon >= 0) inner.substring(colon + 1) else ""
            val raw = params[name]
            if (raw == null) {
                // The whole token, delimiters included, is kept, so `{crc}` survives when params
                // has no "crc" key.
                out.append(tmpl, i, end + 1)
            } else if (fmt.isEmpty()) {
                out.append(raw)
            } else {
                out.append(fmtValue(raw, fmt))
            }
            i = end + 1
        }
        return out.toString()
    }

    /** 按格式（`Nd`/`Nu` 十进制 / `NX|Nx` 十六进制大写）设值；raw 非数字或格式不认识时原样返回。 */
    private fun fmtValue(raw: String, fmt: String): String {
        // Leading '0' and '-' flags come first, then the decimal width, then one type letter;
        // anything after the letter is ignored. For example, raw "26" with "04X" gives "1A",
        // padded to "001A".
        val v = raw.toLongOrNull() ?: return raw
        var pos = 0
        var zeroPad = false
        while (pos < fmt.length && (fmt[pos] == '0' || fmt[pos] == '-')) {
            if (fmt[pos] == '0') zeroPad = true
            pos++
        }
        var width = 0
        while (pos < fmt.length && fmt[pos].isDigit()) {
            width = width * 10 + (fmt[pos] - '0')
            pos++
        }
        // A format with no type letter, such as "04", leaves the value unformatted.
        if (pos >= fmt.length) return raw
        val kind = fmt[pos]
        val body = when (kind) {
            'X', 'x' -> java.lang.Long.toHexString(v).uppercase(Locale.ROOT)
            'd', 'u' -> v.toString()
            else -> return raw
        }
        // padStart never truncates, so a body longer than the width is kept whole.
        return body.padStart(width, if (zeroPad) '0' else ' ')
    }

    /** Modbus CRC16。多项式 0xA001、初值 0xFFFF。 */
    fun modbusCrc16(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            // Masking removes the sign extension of bytes 0x80 to 0xFF before they are mixed into
            // the CRC.
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
        return crc and 0xFFFF
    }

    /** 累加和校验：逐字节求和取低 8 位（无反码无尾码），对应 `{cs}`。 */
    fun checksum8(data: ByteArray): Int {
        var sum = 0
        // Wraps every step, so bytes 0xFF and 0x02 sum to 0x01.
        for (b in data) sum = (sum + (b.toInt() and 0xFF)) and 0xFF
        return sum
    }

    /** 按发送格式把替换后的字符串转成待发 bytes。
     *  - hex：`[\s,:;-]` 统一去掉后两两配对转字节；
     *  - raw：UTF-8。
     *  同时处理模板里的 `{cs}` / `{crc}`（对该占位符之前的字节计算，CRC 低字节在前）。 */
    fun frameBytes(replacedIn: String, isHex: Boolean, err: StringBuilder?): ByteArray? {
        var s = replacedIn
        // Each token is handled once, at its first occurrence, and `{cs}` is done before `{crc}`,
        // so a checksum placed before the CRC becomes part of the CRC input.
        for (token in listOf("{cs}", "{crc}")) {
            val idx = s.indexOf(token, 0, ignoreCase = true)
            if (idx < 0) continue
            val header = s.substring(0, idx)
            // Recursing with a null err drops the message; a bad header just makes the whole frame
            // null.
            val hb = frameBytes(header, isHex, null) ?: return null
            val v = if (token.equals("{cs}", ignoreCase = true))
                String.format("%02X", checksum8(hb))
            else
                String.format("%02X %02X", modbusCrc16(hb) and 0xFF, (modbusCrc16(hb) ushr 8) and 0xFF)
            s = s.substring(0, idx) + v + s.substring(idx + token.length)
        }
        if (!isHex) return s.toByteArray(Charsets.UTF_8)
        // Spaces, commas, colons, semicolons and dashes are all dropped, so "01-0A:FF" is read as
        // "010AFF".
        val compact = s.replace("[\\s,:;-]".toRegex(), "")
        if (compact.length % 2 != 0) {
            err?.append("HEX 长度为奇数")
            return null
        }
        val out = ByteArray(compact.length / 2)
        for (k in out.indices) {
            // Character.digit returns -1 for anything that is not a hex digit, and the check below
            // uses that value.
            val hi = Character.digit(compact[k * 2], 16)
            val lo = Character.digit(compact[k * 2 + 1], 16)
            if (hi < 0 || lo < 0) {
                err?.append("含非 HEX 字符: " + compact.substring(k * 2, k * 2 + 2))
                return null
            }
            out[k] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    /** 输出列表按 `splice` 拼接；`splice` 为空白时用默认 `,`。 */
    fun joinOuts(outs: List<Int>, splice: String): String =
        outs.joinToString(if (splice.isBlank()) "," else splice)
}
