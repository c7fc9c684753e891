/*
 * Downloads a large ONNX model with Android's DownloadManager and checks the finished file against
 * a fixed SHA-256 digest before recording it as verified. onCreate builds the layout and uses the
 * file's length, the stored download id and the stored "verified" flag to choose whether to
 * verify, show status, resume tracking or start a download. A runnable polls the download once a
 * second and hands a successful download to verifyFile. verifyFile hashes the file on a worker
 * thread and posts the result back through the main-thread handler. The diagnostic button runs
 * MuaalemOnDevice.inspectModel on another thread, but only after verification, and the destroyed
 * flag stops polling and UI updates.
 */
package app.evbeto

import android.app.Activity
import android.app.DownloadManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.concurrent.thread

class TajweedModelInstallerActivity : Activity() {
  /**
   * A file counts as complete only when its length equals BYTES exactly, and its digest must equal
   * SHA as lowercase hex.
   */
  companion object {
    const val URL = "https://models.example/muaalem-v3-2-int8-android-onnx/resolve/main/muaalem_tajweed_int8.onnx"
    const val SHA = "3ef7f9760b54161d876b5866fccd19cbcc7b793386753f515395f2d5012e9f96"
    /**
     * 876,466,434 bytes divided by 1,048,576 is about 835.9, which is the MB figure shown in the
     * progress text.
     */
    const val BYTES = 876_466_434L
    /**
     * This preferences file holds the "download_id" long and the "verified" boolean that the
     * methods below read and write.
     */
    const val PREF = "tajweed_model_install"
  }
  private val ui = Handler(Looper.getMainLooper()); private val dm by lazy { getSystemService(DOWNLOAD_SERVICE) as DownloadManager }
  /**
   * An activeId of -1 means no download is tracked, and verifying stops a second hash run from
   * starting while one is in progress.
   */
  private var activeId = -1L; private var verifying = false; private var destroyed = false; private var diagnosticsRunning = false
  private lateinit var detail: TextView; private lateinit var control: TextView; private lateinit var diagnostic: TextView; private lateinit var back: TextView
  /**
   * The path falls back to internal filesDir when external storage is unavailable, and mkdirs runs
   * on every call so the folder exists before StatFs or DownloadManager touch it.
   */
  private fun modelFile(): File = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir, "tajweed_model").apply { mkdirs() }.let { File(it, "muaalem_tajweed_int8.onnx") }
  /**
   * The runnable reposts itself every 1000 ms until destroyed is set, so status keeps refreshing
   * while the screen is open.
   */
  private val poll = object: Runnable { override fun run() { if (destroyed) return; readDownloadState(); ui.postDelayed(this, 1000) } }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState); window.statusBarColor = Color.rgb(4,58,47); window.navigationBarColor=Color.rgb(4,58,47)
    val root=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL; setPadding(36,48,36,24); setBackgroundColor(Color.rgb(250,246,235))}
    root.addView(text("HIFZ AL QURAN · TAJWEED MODEL",21f)); root.addView(text("Quran Muaalem v3.2 · Original MIT-licensed pronunciation model · 836 MB on phone · Wi-Fi only",15f))
    root.addView(text("This installs the model's weights; it does not by itself certify Tajweed or create a free-conversation assistant. AI pronunciation feedback requires further processing and qualified teacher testing.",13f))
    detail=text("Checking model...",14f); root.addView(detail)
    control=text("Install / Resume on Wi-Fi",16f).apply{gravity=Gravity.CENTER; setBackgroundColor(Color.rgb(222,233,221)); setOnClickListener{startDownload()}}
    diagnostic=text("Run on-phone ONNX session test",15f).apply{gravity=Gravity.CENTER; setBackgroundColor(Color.rgb(223,237,234)); setOnClickListener{runInferenceDiagnostic()}}
    back=text("Back to Quran",15f).apply{gravity=Gravity.CENTER; setOnClickListener{finish()}}
    root.addView(control); root.addView(diagnostic); root.addView(back); setContentView(root)
    // Restoring the stored id lets a download queued in an earlier session be picked up again.
    activeId=getSharedPreferences(PREF,MODE_PRIVATE).getLong("download_id",-1L)
    // Check a complete file first, then a tracked download; a new download starts only when requested.
    if (modelFile().exists() && modelFile().length()==BYTES && !getSharedPreferences(PREF,MODE_PRIVATE).getBoolean("verified",false)) verifyFile()
    else if (modelFile().exists() && modelFile().length()==BYTES) detail.text="Downloaded model has passed SHA-256 verification. ONNX inference still needs testing."
    else if(activeId>0) readDownloadState() else if(intent.getBooleanExtra("begin_install",false)) startDownload()
    // Polling starts whatever the state; with no tracked id it only starts verification once a
    // full-length unverified file appears.
    ui.post(poll)
  }
  private fun text(t:String,s:Float)=TextView(this).apply{text=t;textSize=s;setTextColor(Color.rgb(4,58,47));setPadding(8,20,8,20)}
  private fun startDownload(){
    if(destroyed)return
    val target=modelFile(); val free=StatFs(target.parentFile!!.absolutePath).availableBytes
    // Model size plus 150 MB headroom
    if(free < BYTES+157_286_400){detail.text="Insufficient phone storage for verified model installation.";return}
    // A file that already has the full length skips the download and goes straight to hashing.
    if(target.length()==BYTES){verifyFile();return}
    try{
    // With metered and roaming transfers disallowed, DownloadManager holds the download until
    // Wi-Fi is available, and it writes straight to modelFile.
    activeId=dm.enqueue(DownloadManager.Request(Uri.parse(URL)).apply{setTitle("Hifz Al Quran — Tajweed model v3.2");setDescription("Original MIT model, Wi-Fi only (836 MB)");setAllowedOverMetered(false);setAllowedOverRoaming(false);setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);setDestinationUri(Uri.fromFile(target));addRequestHeader("User-Agent","EvbeTo-ModelInstaller/1.0")})
    getSharedPreferences(PREF,MODE_PRIVATE).edit().putLong("download_id",activeId).apply()
    detail.text="Download started through Android Download Manager. Wi-Fi only; it can continue while this screen is closed."
    control.text="Downloading…"; control.isEnabled=false
    }catch(e:Exception){Log.e("HifzTajweedModel","Could not queue model download",e); detail.text="Download could not start: ${e.javaClass.simpleName}"; control.isEnabled=true}
  }
  private fun readDownloadState(){
    val target=modelFile(); if(activeId<0){ if(target.length()==BYTES&&!verifying&&!getSharedPreferences(PREF,MODE_PRIVATE).getBoolean("verified",false))verifyFile(); return }
    try{ val c=dm.query(DownloadManager.Query().setFilterById(activeId)) ?: return; c.use{
      // Status, progress, total and reason come from the single row for activeId, and a missing
      // row returns with nothing changed.
      if(!it.moveToFirst())return; val status=it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)); val done=it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)); val total=it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)); val reason=it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
      when(status){ DownloadManager.STATUS_SUCCESSFUL -> { activeId=-1L; getSharedPreferences(PREF,MODE_PRIVATE).edit().remove("download_id").apply(); if(!verifying)verifyFile() }
      // When the total is unknown (0 or less), BYTES is the divisor; for example, 438,233,217
      // bytes gives 50.0% · 417.9 / 835.9 MB.
      DownloadManager.STATUS_RUNNING -> detail.text="Downloading on Wi-Fi: %.1f%% · %.1f / %.1f MB".format(Locale.US,100.0*done/(if(total>0)total else BYTES),done/1048576.0,BYTES/1048576.0)
      DownloadManager.STATUS_PAUSED -> detail.text="Download paused: waiting for Wi-Fi or provider connection."
      DownloadManager.STATUS_PENDING -> detail.text="Waiting for Download Manager to start..."
      // A failure clears the stored id and deletes a partial file so a retry starts empty, while a
      // full-length file is kept.
      DownloadManager.STATUS_FAILED -> { activeId=-1L; getSharedPreferences(PREF,MODE_PRIVATE).edit().remove("download_id").apply(); control.isEnabled=true; control.text="Retry download"; detail.text="Download failed (Android reason $reason). Retry on Wi-Fi."; if(target.exists() && target.length()!=BYTES) target.delete() }}}
    } catch(e:Exception){ detail.text="Download state: ${e.javaClass.simpleName}" }
  }
  private fun verifyFile(){
    // Verification needs the exact length, so a truncated or oversized file re-enables the install
    // button instead of being hashed.
    if(verifying)return; val target=modelFile(); if(!target.exists()||target.length()!=BYTES){detail.text="Model file absent or incomplete.";control.isEnabled=true;return}
    verifying=true; detail.text="Verifying all 836 MB against publisher SHA-256…"
    // The file is read in 1 MiB chunks, and each digest byte is formatted as two lowercase hex
    // digits; a mismatch is raised as IllegalStateException.
    thread(name="HifzTajweedSHA256"){try{val dg=MessageDigest.getInstance("SHA-256");FileInputStream(target).use{s->val b=ByteArray(1048576);while(true){val n=s.read(b);if(n<0)break;dg.update(b,0,n)}}; val actual=dg.digest().joinToString(""){"%02x".format(it)}; if(actual!=SHA)throw IllegalStateException("Checksum mismatch")
      // Any failure resets "verified" to false, but only a checksum mismatch deletes the file, so
      // read errors keep it for another attempt.
      getSharedPreferences(PREF,MODE_PRIVATE).edit().putBoolean("verified",true).apply(); ui.post{if(!destroyed){detail.text="Original Muaalem model installed and SHA-256 verified on your phone. Tajweed inference must be connected and validated before grading is enabled.";control.text="Model installed ✓";control.isEnabled=false}}}catch(t:Throwable){Log.e("HifzTajweedModel","Integrity check failed",t); getSharedPreferences(PREF,MODE_PRIVATE).edit().putBoolean("verified",false).apply(); if(t is IllegalStateException)target.delete(); ui.post{if(!destroyed){detail.text="Model integrity verification failed: ${t.javaClass.simpleName}";control.text="Try installation again";control.isEnabled=true}}}finally{verifying=false}}
  }
  private fun runInferenceDiagnostic(){
    if(diagnosticsRunning)return
    // The session test is refused until a hash run has stored "verified" as true.
    if(!getSharedPreferences(PREF,MODE_PRIVATE).getBoolean("verified",false)){detail.text="The original model must be verified before testing.";return}
    diagnosticsRunning=true; diagnostic.isEnabled=false; detail.text="Opening genuine Muaalem ONNX graph on device. The first run may be slow..."
    thread(name="MuaalemOrtDiagnostics"){
      // Every throwable is turned into message text, so the worker thread always ends by posting a
      // result and re-enabling the button.
      val message=try{MuaalemOnDevice.inspectModel(modelFile())}catch(t:Throwable){ Log.e("HifzMuaalem","ONNX runtime diagnostic failed",t); "ONNX test failed: ${t.javaClass.simpleName}: ${t.message ?: "unknown"}" }
      ui.post{ if(!destroyed){detail.text=message;diagnosticsRunning=false;diagnostic.isEnabled=true} }
    }
  }
  /**
   * Removing poll stops further status reads, and callbacks already posted check destroyed before
   * touching views.
   */
  override fun onDestroy(){destroyed=true;ui.removeCallbacks(poll);super.onDestroy()}
}
