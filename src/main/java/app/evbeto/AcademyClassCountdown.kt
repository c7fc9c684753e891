/*
 * Shows a once-per-second countdown on a TextView, either until a class starts or, in live mode
 * with an end time, until it ends. bind cancels the label's previous tick, parses the ISO offset
 * times and posts a Runnable that rewrites the text and reposts itself. A detach listener removes
 * the tick from the active map.
 */
package app.evbeto

import android.app.Activity
import android.view.View
import android.widget.TextView
import java.time.OffsetDateTime
import java.util.Locale
import java.util.WeakHashMap

object AcademyClassCountdown {
    // Running tick per label, so rebinding a label cancels its previous countdown
    private val active = WeakHashMap<TextView, Runnable>()

    fun bind(a: Activity,label:TextView,startIso:String,endIso:String="",live:Boolean=false) {
        active.remove(label)?.let(label::removeCallbacks)
        // If the start time cannot be parsed, bind returns; the old countdown is already
        // cancelled, and the label keeps its current text.
        val start=runCatching{OffsetDateTime.parse(startIso).toInstant().toEpochMilli()}.getOrNull()?:return
        // A blank or invalid end gives null, so live mode falls back to the start countdown.
        val end=runCatching{OffsetDateTime.parse(endIso).toInstant().toEpochMilli()}.getOrNull()
        val tick=object:Runnable{override fun run(){
            // Once the activity is closing or the label has left the window, the tick stops
            // reposting.
            if(a.isFinishing||a.isDestroyed||!label.isAttachedToWindow)return
            val now=System.currentTimeMillis()
            // Integer division drops partial seconds, so 90 500 ms left becomes 90 s and shows
            // "00:01:30".
            if(live&&end!=null){val left=((end-now)/1000).coerceAtLeast(0);label.text=if(left==0L)"● Class finishing" else "● LIVE · ${clock(left)} remaining";label.setTextColor(0xFF08764D.toInt())}
            else{val until=((start-now)/1000).coerceAtLeast(0);label.text=if(until==0L)"● Class scheduled to start now · Open classroom" else "Starts in ${clock(until)}";label.setTextColor(0xFF0B6951.toInt())}
            label.postDelayed(this,1000)
        }}
        active[label]=tick
        label.addOnAttachStateChangeListener(object:View.OnAttachStateChangeListener{
            override fun onViewAttachedToWindow(v:View){}
            override fun onViewDetachedFromWindow(v:View){label.removeCallbacks(tick);active.remove(label);label.removeOnAttachStateChangeListener(this)}
        })
        label.post(tick)
    }

    private fun clock(seconds:Long):String{
        // For example, 90 061 seconds splits into 1 day, 1 hour, 1 minute and 1 second, giving "1d
        // 01:01:01".
        val d=seconds/86400;val h=(seconds%86400)/3600;val m=(seconds%3600)/60;val s=seconds%60
        return if(d>0)String.format(Locale.US,"%dd %02d:%02d:%02d",d,h,m,s) else String.format(Locale.US,"%02d:%02d:%02d",h,m,s)
    }
}
