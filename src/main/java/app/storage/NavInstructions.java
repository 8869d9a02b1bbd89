/*
 * Turns raw Chinese navigation instructions into shorter display text and translates them for the
 * requested locale. simplifyInstruction strips a trailing remaining-distance suffix and distance
 * prefixes that repeat the live distance, then maps walking, closure and signal messages onto
 * fixed phrases before passing the result to translateInstruction. Translation first looks up the
 * whole string in TranslationTable. When that misses for a non-Chinese language, the string is
 * split by pattern into a fixed Chinese template and its variable parts, each part is translated
 * recursively and the template is looked up as a format key. resolveLanguage reduces any locale to
 * en-US, my-MM or the zh-CN fallback.
 */
package app.storage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NavInstructions {
   /**
    * Group 1 is one of the walking prefixes, group 2 the metres with an optional decimal, group 3
    * a tail after a full-width semicolon and group 4 a tail in full-width parentheses; groups 3
    * and 4 are alternatives.
    */
   public static final Pattern walkDistancePattern =
         Pattern.compile(
            "^(本路线包含步行接驳，共约|步行接驳约|(?:先步行至驾车起点|后续路程请步行前往目的地|驾车结束，请步行前往目的地)，步行约)(\\d+(?:\\.\\d+)?)米(?:；(.+)|（(.+)）)?$");
   public static final Pattern roundaboutExitPattern = Pattern.compile("^进入环岛，从第(\\d+)个路口离开$");
   /**
    * Group 1 is a whole number of metres, compared as text with the rounded live distance in
    * simplifyInstruction.
    */
   public static final Pattern aheadDistancePattern = Pattern.compile("^前方(\\d+)米，(.+)$");
   /**
    * Anchored at the end and without groups, so only a trailing suffix is removed.
    */
   public static final Pattern remainingDistancePattern = Pattern.compile(" · 剩余 \\d+ 米$");

   /**
    * Null gives an empty string; every other path ends in translateInstruction, so the result is
    * already localized.
    */
   public static String simplifyInstruction(String locale, String instruction, double metersToPoint) {
      if (instruction == null) {
         return "";
      }

      instruction = remainingDistancePattern.matcher(instruction.trim()).replaceFirst("");

      if (instruction.startsWith("本路线包含步行接驳")) {
         // Keeps only the text after the first full-width full stop; with no stop, or a stop as
         // the last character, a fixed walking-segment warning replaces the instruction.
         int comma = instruction.indexOf('。');
         if (comma >= 0 && comma + 1 < instruction.length()) {
            instruction = instruction.substring(comma + 1).trim();
         } else {
            instruction = "步行路段，请勿驶入";
         }
      }

      Matcher aheadMatcher = aheadDistancePattern.matcher(instruction);
      // The prefix is dropped only when it repeats the live distance: with metersToPoint 149.6,
      // Math.round gives 150, so a 150-metre prefix is removed and a 149-metre one is kept. NaN
      // and infinite distances skip the check.
      if (aheadMatcher.matches() && !Double.isInfinite(metersToPoint) && !Double.isNaN(metersToPoint)
         && Long.toString(Math.round(metersToPoint)).equals(aheadMatcher.group(1))) {
         instruction = aheadMatcher.group(2);
      }

      if (instruction.startsWith("步行：")) {
         instruction = instruction.substring(3);
      }

      if (instruction.startsWith("后续路程请步行前往目的地")
         || instruction.startsWith("驾车结束，请步行前往目的地")
         || instruction.equals("目的地在您附近，离您还有一段距离，请步行到达")
         || instruction.equals("目的地就在附近，请步行到达，导航结束")) {
         instruction = "目的地在附近，请步行到达";
      } else if (instruction.startsWith("先步行至驾车起点")) {
         String driveInstruction = "";
         // The offset 4 is the length of the semicolon-and-walking marker. An empty tail, plain
         // straight-ahead or an unrecorded-road notice falls back to the generic walk-to-start
         // phrase.
         int driveIndex = instruction.indexOf("；步行：");
         if (driveIndex >= 0) {
            driveInstruction = instruction.substring(driveIndex + 4).trim();
         }

         if (driveInstruction.isEmpty() || driveInstruction.equals("直行") || driveInstruction.startsWith("此段道路未收录")) {
            instruction = "步行至驾车起点";
         } else {
            instruction = driveInstruction;
         }
      } else if (!instruction.equals("步行结束，开始驾车") && !instruction.equals("步行结束，开始驾车；沿道路出发")) {
         if ((instruction.startsWith("步行接驳约") && instruction.contains("此段道路未收录")) || instruction.startsWith("此段道路未收录")) {
            instruction = "道路未收录，请走可通行入口";
         } else if (instruction.equals("前方封路，请勿驶入，正在寻找可通行路线")) {
            instruction = "前方封路，请勿驶入";
         } else if (instruction.equals("位置暂未更新，请留意实际道路")) {
            instruction = "定位信号不稳定，请留意道路";
         } else if (!Double.isInfinite(metersToPoint)
            && !Double.isNaN(metersToPoint)
            && instruction.equals("沿当前道路继续行驶" + Math.round(metersToPoint) + "米")) {
            instruction = "沿当前道路继续行驶";
         }
      } else {
         instruction = "开始驾车";
      }

      return translateInstruction(locale, instruction);
   }

   /**
    * The format key is itself looked up, so a template missing from the table stays Chinese;
    * Locale.ROOT makes the formatting independent of the default locale.
    */
   public static String formatTranslated(String locale, String formatKey, Object... args) {
      return String.format(Locale.ROOT, lookupTranslation(locale, formatKey), args);
   }

   public static String translateInstruction(String locale, String instruction) {
      if (instruction == null) {
         return "";
      }

      String translated = lookupTranslation(locale, instruction);
      // A lookup returns its input when there is no entry, so equality means a miss; decomposition
      // runs only then, and never for zh-CN.
      if (translated.equals(instruction) && !"zh-CN".equals(resolveLanguage(locale))) {
         if (instruction.startsWith("本路线包含步行接驳")) {
            int comma = instruction.indexOf('。');
            if (comma >= 0 && comma < instruction.length() - 1) {
               String first = translateInstruction(locale, instruction.substring(0, comma));
               String second = translateInstruction(locale, instruction.substring(comma + 1));
               return formatTranslated(locale, "%s。%s", first, second);
            }
         }

         Matcher matcher = walkDistancePattern.matcher(instruction);
         if (matcher.matches()) {
            // The prefix plus a %s placeholder is the lookup key, with the metres filled in
            // afterwards; any tail is translated recursively and rejoined with its original
            // punctuation.
            String base = formatTranslated(locale, matcher.group(1) + "%s米", matcher.group(2));
            if (matcher.group(3) != null) {
               return formatTranslated(locale, "%s；%s", base, translateInstruction(locale, matcher.group(3)));
            }

            if (matcher.group(4) != null) {
               return formatTranslated(locale, "%s（%s）", base, translateInstruction(locale, matcher.group(4)));
            }

            return base;
         }

         int comma;
         if (instruction.startsWith("步行结束，开始驾车；")) {
            // 10 is the length of the walk-finished prefix including its semicolon.
            String rest = instruction.substring(10);
            return formatTranslated(locale, "步行结束，开始驾车；%s", translateInstruction(locale, rest));
         }

         if (instruction.startsWith("步行：")) {
            String rest = instruction.substring(3);
            return formatTranslated(locale, "步行：%s", translateInstruction(locale, rest));
         }

         Matcher routeMatcher = roundaboutExitPattern.matcher(instruction);
         if (routeMatcher.matches()) {
            return formatTranslated(locale, "进入环岛，从第%s个路口离开", routeMatcher.group(1));
         }

         // The unit is folded into the format key, so metres and kilometres each need their own
         // table entry.
         matcher = Pattern.compile("^沿当前道路继续行驶(\\d+(?:\\.\\d+)?)(米|公里)$").matcher(instruction);
         if (matcher.matches()) {
            String distance = matcher.group(1);
            return formatTranslated(locale, "沿当前道路继续行驶%s" + matcher.group(2), distance);
         }

         if (instruction.startsWith("前方路口，")) {
            String rest = instruction.substring(5);
            return formatTranslated(locale, "前方路口，%s", translateInstruction(locale, rest));
         }

         // The first group is greedy, so the split falls at the last then-N-metres marker that
         // still leaves text after it.
         matcher = Pattern.compile("^(.+)，随后(\\d+)米(.+)$").matcher(instruction);
         if (matcher.matches()) {
            return formatTranslated(
               locale, "%s，随后%s米%s", translateInstruction(locale, matcher.group(1)), matcher.group(2), translateInstruction(locale, matcher.group(3))
            );
         }

         matcher = Pattern.compile("^(.+) · 剩余 (\\d+) 米$").matcher(instruction);
         if (matcher.matches()) {
            return formatTranslated(locale, "%s · 剩余 %s 米", translateInstruction(locale, matcher.group(1)), matcher.group(2));
         }

         matcher = Pattern.compile("^前方(\\d+)米，(.+)$").matcher(instruction);
         if (matcher.matches()) {
            return formatTranslated(locale, "前方%s米，%s", matcher.group(1), translateInstruction(locale, matcher.group(2)));
         }

         matcher = Pattern.compile("^第(\\d+)个路口，(.+)$").matcher(instruction);
         if (matcher.matches()) {
            return formatTranslated(locale, "第%s个路口，%s", matcher.group(1), translateInstruction(locale, matcher.group(2)));
         }

         matcher = Pattern.compile("^驶入环岛，从第(\\d+)个路口驶出$").matcher(instruction);
         if (matcher.matches()) {
            return formatTranslated(locale, "驶入环岛，从第%s个路口驶出", matcher.group(1));
         }

         if (instruction.startsWith("沿") && instruction.endsWith("出发")) {
            // Only the unnamed-road placeholder is translated; real road names pass through
            // unchanged.
            String road = instruction.substring(1, instruction.length() - 2);
            if ("未命名道路".equals(road)) {
               road = lookupTranslation(locale, road);
            }

            return formatTranslated(locale, "沿%s出发", road);
         }

         // Requires a non-empty head before the first comma-enter marker; the head is translated
         // recursively, the road name only when it is the placeholder.
         comma = instruction.indexOf("，进入");
         if (comma > 0) {
            String head = instruction.substring(0, comma);

            try {
               head = translateInstruction(locale, head);
            } catch (Throwable error) {
               throw error;
            }

            String road = instruction.substring(comma + 3);
            if ("未命名道路".equals(road)) {
               road = lookupTranslation(locale, road);
            }

            return formatTranslated(locale, "%s，进入%s", head, road);
         }
      }

      // Reached on a hit, for zh-CN, or when no pattern applies, in which case the original
      // Chinese comes back.
      return translated;
   }

   public static String resolveLanguage(String locale) {
      // Null or over 64 characters gives zh-CN. Only the part before the first hyphen counts:
      // en_GB becomes en-gb, then en, giving en-US.
      if (locale != null && locale.length() <= 64) {
         String normalized = locale.trim().replace('_', '-').toLowerCase(Locale.ROOT);
         String language = normalized.split("-", 2)[0];
         if (language.equals("en")) {
            return "en-US";
         }

         if (language.equals("my")) {
            return "my-MM";
         }

         return "zh-CN";
      } else {
         return "zh-CN";
      }
   }

   /**
    * Null gives an empty string; zh-CN and strings absent from the table come back unchanged.
    */
   public static String lookupTranslation(String locale, String zhCN) {
      if (zhCN == null) {
         return "";
      }

      String language = resolveLanguage(locale);
      if ("zh-CN".equals(language)) {
         return zhCN;
      }

      String[] mapped = (String[]) TranslationTable.TRANSLATIONS.get(zhCN);
      if (mapped == null) {
         return zhCN;
      }

      // Each entry holds the my-MM text at index 0 and the en-US text at index 1.
      int index = "my-MM".equals(language) ? 0 : 1;
      return mapped[index];
   }
}
