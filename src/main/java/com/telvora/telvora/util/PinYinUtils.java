package com.telvora.telvora.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtils {

    /**
     * Spells each Chinese character in upper-case pinyin without tones (the first reading of a
     * character with several) and keeps every other character as it is. For example, "李Anna"
     * gives "LIAnna", so the first char can serve as the A-Z index letter.
     */
    public static String converterToSpell(String chines) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        StringBuilder pinyinName = new StringBuilder();
        for (int i = 0; i < chines.length(); i++) {
            char c = chines.charAt(i);
            if (c > 128) {
                try {
                    String[] spells = PinyinHelper.toHanyuPinyinStringArray(c, format);
                    if (spells != null && spells.length > 0) {
                        pinyinName.append(spells[0]);
                    } else {
                        pinyinName.append(c);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                pinyinName.append(c);
            }
        }
        return pinyinName.toString();
    }
}
