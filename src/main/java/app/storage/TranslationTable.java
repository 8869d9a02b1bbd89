/*
 * Holds a fixed table from Chinese guidance phrases to their Burmese and English texts, filled
 * once by the static block when the class is first used. Lookups go by the exact Chinese string as
 * a HashMap key, so a phrase that differs by a single character, space or punctuation mark finds
 * no entry. The private constructor leaves the static map as the only way in.
 */
package app.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Translations of the Chinese guidance texts, read by NavInstructions.lookupTranslation: each
 * zh-CN text maps to {my-MM, en-US}. It holds only the phrases whose English and Burmese texts the
 * SDK already ships: the fixed prompts that GeoMath.toVoiceKeys and GuidanceCodec.guidanceCode map
 * to a LocaleTable voice key, with that key's texts. Any other text falls back to the Chinese.
 */
public final class TranslationTable {
    /**
     * Every value array below has exactly two elements, so reading index 0 or 1 of any entry stays
     * in range; a new entry must keep that length and order.
     */
    public static final Map<String, String[]> TRANSLATIONS = new HashMap<>();

    static {
        // Insertion order carries no meaning here, since a HashMap does not keep it; only the key
        // text matters.
        TRANSLATIONS.put("继续沿当前道路行驶", new String[]{"လက်ရှိလမ်းအတိုင်း ဆက်သွားပါ။", "Continue along this road."});
        // Keys use full-width Chinese punctuation such as the comma in this phrase, so text built
        // with an ASCII comma would not match.
        TRANSLATIONS.put("目的地在您右侧，请步行到达，导航结束", new String[]{"ခရီးဆုံးသည် ညာဘက်တွင် ရှိပါသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။", "Your destination is right. Walk the remaining distance. Navigation ended."});
        TRANSLATIONS.put("目的地在您左侧，请步行到达，导航结束", new String[]{"ခရီးဆုံးသည် ဘယ်ဘက်တွင် ရှိပါသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။", "Your destination is left. Walk the remaining distance. Navigation ended."});
        TRANSLATIONS.put("前方道路封闭，请勿驶入，正在重新规划", new String[]{"ရှေ့လမ်း ပိတ်ထားသည်။ မဝင်ပါနှင့်။ အခြားလမ်းကြောင်း ရှာနေပါသည်။", "Road closed ahead. Do not enter. Finding another route."});
        TRANSLATIONS.put("目的地在前方", new String[]{"ခရီးဆုံးသည် ရှေ့တွင် ရှိပါသည်။", "Your destination is ahead."});
        TRANSLATIONS.put("目的地在您前方，已到达附近，导航结束", new String[]{"ခရီးဆုံးသည် ရှေ့တွင် ရှိပါသည်။ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။", "Your destination is ahead. You have arrived. Navigation ended."});
        TRANSLATIONS.put("前方施工占道，小心驾驶", new String[]{"ရှေ့တွင် လမ်းပြုပြင်နေသည်။ သတိထား မောင်းပါ။", "Roadworks ahead. Drive carefully."});
        TRANSLATIONS.put("沿当前道路继续直行", new String[]{"ဤလမ်းအတိုင်း ဆက်မောင်းပါ။", "Continue on this road."});
        TRANSLATIONS.put("请先到导航起始位置", new String[]{"လမ်းကြောင်း စတင်ရာနေရာသို့ သွားပါ။", "Go to the route starting point."});
        TRANSLATIONS.put("目的地在您附近，离您还有一段距离，请步行到达", new String[]{"ခရီးဆုံးသည် အနီးတွင် ရှိသော်လည်း အနည်းငယ် ဝေးပါသေးသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။", "Your destination is nearby, but still some distance away. Please walk the remaining distance."});
        TRANSLATIONS.put("即将到达目的地附近", new String[]{"ခရီးဆုံးအနီးသို့ ရောက်ရှိနေပါပြီ။", "Approaching your destination."});
        // The left, right and ahead forms of an arrival prompt are separate keys, not one template
        // with the side filled in, so each side needs its own entry.
        TRANSLATIONS.put("目的地在您右侧，已到达附近，导航结束", new String[]{"ခရီးဆုံးသည် ညာဘက်တွင် ရှိပါသည်။ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။", "Your destination is right. You have arrived. Navigation ended."});
        TRANSLATIONS.put("目的地在您左侧，已到达附近，导航结束", new String[]{"ခရီးဆုံးသည် ဘယ်ဘက်တွင် ရှိပါသည်။ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။", "Your destination is left. You have arrived. Navigation ended."});
        TRANSLATIONS.put("沿当前道路直行", new String[]{"ရှေ့တည့်တည့် ဆက်မောင်းပါ။", "Continue straight."});
        TRANSLATIONS.put("正在确认行驶方向，请留意路线", new String[]{"ဦးတည်ရာ အတည်ပြုရန် ဘေးကင်းစွာ ရွေ့လျားပါ။", "Move safely to confirm your direction."});
        TRANSLATIONS.put("目的地就在附近，请步行到达，导航结束", new String[]{"ခရီးဆုံး အနီးတွင်ရှိပါသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။", "Your destination is nearby. Walk the remaining distance. Navigation ended."});
        TRANSLATIONS.put("目的地在您前方，请步行到达，导航结束", new String[]{"ခရီးဆုံးသည် ရှေ့တွင် ရှိပါသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။", "Your destination is ahead. Walk the remaining distance. Navigation ended."});
        TRANSLATIONS.put("前方道路连续急转弯，请减速慢行", new String[]{"ရှေ့တွင် အကွေ့ချိုးကြီးများ ဆက်တိုက်ရှိသည်။ အရှိန်လျှော့ပါ။", "Several sharp bends ahead. Slow down."});
        TRANSLATIONS.put("已到达目的地附近，导航结束", new String[]{"ခရီးဆုံးသို့ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။", "You have arrived. Navigation ended."});
        // Gives the same two texts as the 即将到达目的地附近 entry above, so the two Chinese wordings
        // produce identical output in both languages.
        TRANSLATIONS.put("即将到达目的地", new String[]{"ခရီးဆုံးအနီးသို့ ရောက်ရှိနေပါပြီ။", "Approaching your destination."});
        TRANSLATIONS.put("线路已修改", new String[]{"လမ်းကြောင်း ပြန်လည်ပြင်ဆင်ပြီးပါပြီ။", "Route updated."});
        TRANSLATIONS.put("定位信号不稳定，请留意道路", new String[]{"တည်နေရာ အချက်ပြ အားနည်းနေပါသည်။ လမ်းကို သတိထားပါ။", "Location signal is weak. Watch the road."});
        TRANSLATIONS.put("请在允许掉头的位置掉头", new String[]{"ခွင့်ပြုထားသောနေရာတွင် နောက်ပြန်လှည့်ပါ။", "Make a U-turn where permitted."});
        TRANSLATIONS.put("前方路口，沿当前道路直行", new String[]{"လမ်းဆုံကို တည့်တည့် ဖြတ်မောင်းပါ။", "Go straight through the junction."});
        TRANSLATIONS.put("请沿导航线路行驶", new String[]{"လမ်းညွှန်ထားသော လမ်းအတိုင်း မောင်းပါ။", "Follow the route."});
        TRANSLATIONS.put("前方急转弯，请减速慢行", new String[]{"ရှေ့တွင် အကွေ့ချိုးကြီးရှိသည်။ အရှိန်လျှော့ပါ။", "Sharp bend ahead. Slow down."});
        // The side prompts without an arrival ending are keyed apart from the full arrival
        // sentences above, even where their wording overlaps.
        TRANSLATIONS.put("目的地在前方右侧", new String[]{"ခရီးဆုံးသည် ညာဘက်တွင် ရှိပါသည်။", "Your destination is right."});
        TRANSLATIONS.put("目的地在前方左侧", new String[]{"ခရီးဆုံးသည် ဘယ်ဘက်တွင် ရှိပါသည်။", "Your destination is left."});
        TRANSLATIONS.put("驶出环岛", new String[]{"အဝိုင်းပတ်မှ ထွက်ပါ။", "Exit the roundabout."});
        TRANSLATIONS.put("左转", new String[]{"ဘယ်ဘက် ကွေ့ပါ။", "Turn left."});
        TRANSLATIONS.put("右转", new String[]{"ညာဘက် ကွေ့ပါ။", "Turn right."});
        // Only a text exactly equal to this short key gets its entry; longer keys such as 沿当前道路直行
        // are matched as whole strings and never fall back to a shorter key they contain.
        TRANSLATIONS.put("直行", new String[]{"တည့်တည့် မောင်းပါ။", "Go straight."});
        TRANSLATIONS.put("掉头", new String[]{"နောက်ပြန် လှည့်ပါ။", "Make a U-turn."});
        TRANSLATIONS.put("向右后方行驶", new String[]{"ညာဘက် နောက်သို့ ချိုးကွေ့ပါ။", "Make a sharp right."});
        TRANSLATIONS.put("向左后方行驶", new String[]{"ဘယ်ဘက် နောက်သို့ ချိုးကွေ့ပါ။", "Make a sharp left."});
        TRANSLATIONS.put("岔路口向左前方行驶", new String[]{"လမ်းခွဲတွင် ဘယ်ဘက်လမ်းကို ရွေးပါ။", "Take the left fork."});
        TRANSLATIONS.put("岔路口向右前方行驶", new String[]{"လမ်းခွဲတွင် ညာဘက်လမ်းကို ရွေးပါ။", "Take the right fork."});
        TRANSLATIONS.put("走左侧道路", new String[]{"ဘယ်ဘက်သို့ ကပ်မောင်းပါ။", "Keep left."});
        TRANSLATIONS.put("走右侧道路", new String[]{"ညာဘက်သို့ ကပ်မောင်းပါ။", "Keep right."});
        TRANSLATIONS.put("沿当前道路向左转弯", new String[]{"လမ်းအတိုင်း ဘယ်ဘက်သို့ ကွေ့မောင်းပါ။", "Follow the road to the left."});
        TRANSLATIONS.put("沿当前道路向右转弯", new String[]{"လမ်းအတိုင်း ညာဘက်သို့ ကွေ့မောင်းပါ။", "Follow the road to the right."});
        // Maps to the same texts as 岔路口向左前方行驶, so the fork wording and the plain wording read
        // alike in both languages.
        TRANSLATIONS.put("向左前方行驶", new String[]{"လမ်းခွဲတွင် ဘယ်ဘက်လမ်းကို ရွေးပါ။", "Take the left fork."});
        // Paired with the right-fork entry above in the same way as the left one.
        TRANSLATIONS.put("向右前方行驶", new String[]{"လမ်းခွဲတွင် ညာဘက်လမ်းကို ရွေးပါ။", "Take the right fork."});
    }

    /**
     * Never called from outside, so the class is never instantiated; reading TRANSLATIONS triggers
     * class initialization, which runs the static block before the first read returns.
     */
    private TranslationTable() {
    }
}
