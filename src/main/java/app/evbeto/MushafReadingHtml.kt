/*
 * Builds the HTML for one surah and splices it into a page template from the app's assets. chapter
 * reads the ayat from QuranRepository, splits each ayah with words, wraps every word in its own
 * span with marks grouped and classed by toned, and closes each ayah with a numbered verse mark.
 * document then puts that markup and the surah number into the template's placeholders.
 */
package app.evbeto

import android.content.Context

object MushafReadingHtml {
    private fun esc(s:String) = s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;")
    /**
     * Each decimal digit becomes the character offset from U+0660 by its value, so 12 gives U+0661
     * U+0662.
     */
    private fun arabicNumber(n:Int) = n.toString().map { ('\u0660'+(it.digitToInt())) }.joinToString("")
    private fun isMark(c:Char)=Character.getType(c).let{it== Character.NON_SPACING_MARK.toInt()||it== Character.COMBINING_SPACING_MARK.toInt()||it== Character.ENCLOSING_MARK.toInt()}
    /**
     * Each non-mark character starts a group, and following marks join it. A mark at the very
     * start forms its own group. Only groups containing one of the listed marks are wrapped in a
     * span. The first matching branch wins, so a group holding both U+0651 and U+064E gets class
     * shadda.
     */
    private fun toned(s:String):String{
        val groups=ArrayList<StringBuilder>()
        for(c in s){if(isMark(c)&&groups.isNotEmpty())groups.last().append(c)else groups.add(StringBuilder().append(c))}
        val sb=StringBuilder()
        for(g in groups){val t=g.toString();val cls=when{t.contains('\u0651')->"shadda";t.contains('\u0653')||t.contains('\u0670')->"madd";t.contains('\u0650')||t.contains('\u064d')->"kasra";t.contains('\u064f')||t.contains('\u064c')->"damma";t.contains('\u064e')||t.contains('\u064b')->"fatha";t.contains('\u0652')||t.contains('\u06e1')->"sukoon";else->""};if(cls.isEmpty()){sb.append(esc(t))}else{sb.append("<span class='h ").append(cls).append("'>").append(esc(t)).append("</span>")}}
        return sb.toString()
    }
    // Tokens without letters are attached to the previous word (or the next one if none came yet).
    private fun words(text:String):List<String>{ val out=ArrayList<String>(); var carry=""; for(part in text.split(Regex("\\s+")).filter{it.isNotBlank()}){ if(part.any{it.isLetter()}){out.add(carry+part);carry=""}else if(out.isNotEmpty())out[out.lastIndex]=out.last()+" "+part else carry+=part+" " }; return out }
    fun chapter(repo:QuranRepository,surah:Int):String{
        val ayat=repo.ayat(surah);if(ayat.isEmpty())return ""
        // When the first ayah starts with the basmala, its first four words are shown as the heading basmala.
        val firstWords=words(ayat.first().original)
        // This is decided only by word count. Surahs 1 and 9 never get it, and at least five words
        // are required so ayah 1 keeps one or more words after drop(4).
        val hasBasmala=surah!=9&&surah!=1&&firstWords.size>4
        val basmala=if(hasBasmala)firstWords.take(4).joinToString(" ") else ""
        val sb=StringBuilder("<section class='chapter' id='s${surah}'><div class='chapter-head'><span>\u06de</span> \u0633\u064f\u0648\u0631\u064e\u0629\u064f ${esc(repo.title(surah))} <span>\u06de</span></div>")
        // Surahs 1 and 9 get no basmala block. For other surahs, when hasBasmala is false, a fixed
        // string is shown instead of words taken from the text.
        if(surah!=9&&surah!=1)sb.append("<div class='basmala' dir='rtl'>").append(esc(if(!hasBasmala)"\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650" else basmala)).append("</div>")
        sb.append("<div class='quran-lines' dir='rtl'>")
        ayat.forEach{a->
            sb.append("<span class='ayah' id='a-$surah-${a.number}' onclick=\"hifzOpenAyah($surah,${a.number})\">")
            var visibleWords = words(a.original)
            if(hasBasmala && a.number == 1) {
                visibleWords = visibleWords.drop(4)
            }
            visibleWords.forEachIndexed { index, word ->
                val wordNumber = index + 1
                sb.append("<span class='qw' id='w-$surah-${a.number}-$wordNumber'>").append(toned(word)).append("</span> ")
            }
            sb.append("<span class='verse-mark'>\u06dd").append(arabicNumber(a.number)).append("</span></span> ")
        }
        sb.append("</div></section>");return sb.toString()
    }
    /**
     * String.replace substitutes every occurrence of each placeholder, and the asset is read in
     * full on each call.
     */
    fun document(context:Context,repo:QuranRepository,surah:Int)=context.assets.open("mushaf_reader.html").bufferedReader().use{it.readText()}.replace("<!--CHAPTER-->",chapter(repo,surah)).replace("/*INITIAL_CHAPTER*/",surah.toString())
}
