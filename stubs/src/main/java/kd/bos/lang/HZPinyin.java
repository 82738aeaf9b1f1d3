/*
 * Stand-in for the host platform's pinyin helper, handing on to pinyin4j: the full spelling of a
 * name's Chinese characters (other characters kept) joined by a separator, and their initials.
 */
package kd.bos.lang;

import java.io.UnsupportedEncodingException;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HZPinyin {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static String getFullSpell(String text, String separator) throws UnsupportedEncodingException {
        StringBuilder spell = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (spell.length() > 0) {
                spell.append(separator);
            }
            spell.append(spell(c));
        }
        return spell.toString();
    }

    public static String getFirstSpell(String text) throws UnsupportedEncodingException {
        StringBuilder spell = new StringBuilder();
        for (char c : text.toCharArray()) {
            String full = spell(c);
            spell.append(full.isEmpty() ? "" : full.substring(0, 1));
        }
        return spell.toString();
    }

    private static String spell(char c) throws UnsupportedEncodingException {
        try {
            String[] spells = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return spells == null || spells.length == 0 ? String.valueOf(c) : spells[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }
}
