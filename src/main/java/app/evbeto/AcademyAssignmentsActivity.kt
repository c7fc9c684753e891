/*
 * Runs both sides of academy homework and tests: teachers create, list and grade assignments and
 * message students, while students see their tasks, log practice and mark work ready for review.
 * onCreate picks the teacher or student screen from the stored role, and each screen is rebuilt by
 * calling its builder again after a server change. Every network step goes through Academy.async
 * with the saved token, passing an error callback first and a success callback that receives the
 * parsed JSON. The assignment form keeps batch ids, titles and materials in parallel lists filled
 * by a second request once the form is on screen.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity whose whole UI is built in code from StudioUI helpers; there is no layout resource.
 */
class AcademyAssignmentsActivity:Activity(){
    private val ink = AcademyVisual.forest
    private val muted = AcademyVisual.muted
    /**
     * Converts a dp size to pixels for this activity.
     */
    private fun dp(value:Int)=StudioUI.dp(this,value)
    /**
     * Shared label factory; colour defaults to the forest ink so most calls pass only text and
     * size.
     */
    private fun text(value:String,size:Float=14f,bold:Boolean=false,color:Int=ink)=StudioUI.text(this,value,size,bold,color)
    /**
     * Simple modal with a single OK button, used for errors and confirmations.
     */
    private fun message(msg:String)=AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK",null).show()
    /**
     * Only the "teacher" and "admin" roles count as teacher; a missing role reads as "" and falls
     * to the student view.
     */
    private fun teacher()=listOf("teacher","admin").contains(Academy.prefs(this).getString("role",""))
    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        // Without a token nothing is drawn, because every screen needs an authenticated request.
        if(Academy.token(this)==null){finish();return}
        if(teacher()) showTeacher() else showStudent()
    }
    /**
     * Builds a one-line description of an assignment's content reference. Quran materials show
     * surah and ayah range, Qaida materials show a page or lesson range; for example material
     * "interactive" with from_page 2 and to_page 4 gives "Interactive Qaida · Lessons 2–4".
     * Missing numbers read as 0 through optInt.
     */
    private fun summary(ref:JSONObject):String{
        val material=when(ref.optString("material")){
            "indo"->"Indo-Pak Quran"
            "default"->"Default Quran"
            "interactive"->"Interactive Qaida"
            "noorani"->"Noorani Qaidah"
            else->"Teaching material"
        }
        if(ref.optString("material") in listOf("indo","default")) return "$material · Surah ${ref.optInt("surah")} · Ayahs ${ref.optInt("from_ayah")}–${ref.optInt("to_ayah")}"
        return "$material · ${if(ref.optString("material")=="interactive")"Lessons " else "Pages "}${ref.optInt("from_page")}–${ref.optInt("to_page")}"
    }
    /**
     * Parses an ISO offset timestamp, moves it to the device time zone and formats it; if parsing
     * fails the raw value is cut to 16 characters, which for an ISO string keeps date, hour and
     * minute.
     */
    private fun stamp(value:String):String=try{OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a"))}catch(e:Throwable){value.take(16)}
    /**
     * Teacher screen: a launcher card for the three actions and a list of every assignment row
     * returned by the server.
     */
    private fun showTeacher(){
        val root=StudioUI.page(this,"Assignments & Tests","Assign · Listen · Grade · Track progress")
        val launcher=StudioUI.card(this,root,0xFFE4F2E9.toInt())
        launcher.addView(text("Create a Quran or Qaida task",21f,true))
        launcher.addView(text("Select exact verses or pages. Students see their assigned work when they sign in.",13f,false,muted))
        StudioUI.button(this,launcher,"Assign Homework"){createForm(false)}
        StudioUI.button(this,launcher,"Create Test",false){createForm(true)}
        StudioUI.button(this,launcher,"Message Students",false){showMessageComposer()}
        launcher.addView(text("Use All Students, Selected Students, or one individual. Each student sees the same task in My Homework.",12f,false,muted))
        val records=StudioUI.card(this,root)
        records.addView(text("Student submissions & marks",20f,true))
        val list=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL};records.addView(list)
        list.addView(text("Loading assessment records…"))
        // The list shows a placeholder until the request ends; on error it is replaced by the
        // server message, on success by one card per assignment.
        Academy.async(this,"teacher/academy-assignments","GET",null,Academy.token(this),{message->list.removeAllViews();list.addView(text(message,13f,false))}){data->
            list.removeAllViews();val assignments=data.optJSONArray("assignments")?: JSONArray()
            if(assignments.length()==0) list.addView(text("No assignments yet. Create one above.",14f,false,muted))
            for(i in 0 until assignments.length()){
                // Rows that are not JSON objects are skipped rather than failing the whole list.
                val row=assignments.optJSONObject(i)?:continue
                val status=row.optString("status","assigned")
                // Card colour follows status: green for reviewed, amber for submitted, blue for
                // anything else including the default "assigned".
                val shell=StudioUI.card(this,list,if(status=="reviewed") 0xFFE3F5E9.toInt() else if(status=="submitted") 0xFFFFEED5.toInt() else 0xFFEAF0FC.toInt())
                shell.addView(text("${row.optString("display_name")} · ${row.optString("title")}",17f,true))
                val ref=row.optJSONObject("content_ref")?: JSONObject()
                shell.addView(text(summary(ref),13f,false))
                // Marks and outcome are appended only when points is not JSON null, so unmarked
                // work shows status alone.
                shell.addView(text("Status: ${status.uppercase(Locale.ROOT)}${if(row.isNull("points"))"" else " · ${row.optInt("points")}/100 · ${row.optString("outcome")}"}",13f,true,AcademyVisual.teal))
                shell.addView(text("Practice: ${row.optInt("practice_attempts")} attempt(s) · ${row.optInt("practice_minutes")} minutes",12f,false,muted))
                // org.json returns the text "null" for a JSON null field, so that string is
                // filtered out along with blanks.
                if(row.optString("latest_note").isNotBlank() && row.optString("latest_note") != "null") shell.addView(text("Last practice: ${row.optString("latest_note")}",12f,false,muted))
                val due=row.optString("due_at"); if(due.isNotEmpty() && due!="null") shell.addView(text("Due ${stamp(due)}",12f,false,muted))
                // The marking dialog gets the whole row, and its completion callback rebuilds this
                // screen so new marks appear.
                StudioUI.button(this,shell,if(status=="reviewed") "Review / Adjust Marks" else "Mark Student's Recitation",false){AcademyMarkingDialog.grade(this,row){showTeacher()}}
            }
        }
        StudioUI.button(this,root,"Back to Teacher Studio",false){finish()}
    }
    /**
     * Assignment form; initialTest only changes the page title and preselects the test type.
     */
    private fun createForm(initialTest:Boolean){
        val root=StudioUI.page(this,if(initialTest) "Create Test" else "Assign Homework","All students · Selected students · Individual · One Academy")
        val form=StudioUI.card(this,root,0xFFEAF5F0.toInt())
        val title=StudioUI.field(this,form,"Assignment title");title.setText("Quran Reading Practice")
        form.addView(text("Batch to assign",14f,true))
        // Parallel lists indexed by batch spinner position; they stay empty until the batch
        // request at the end of this method succeeds.
        val batchIds=ArrayList<String>();val batchMaterials=ArrayList<String>();val batchTitles=ArrayList<String>()
        // Starts with a single placeholder entry, so position 0 exists before any batch id does.
        val batches=Spinner(this).also{it.adapter=ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,listOf("Loading batches…"));form.addView(it)}
        // Index 2 in typeValues is "tajweed_test", the type a new test starts with.
        form.addView(text("Assignment type",14f,true));val typeValues=listOf("practice","hifz_test","tajweed_test"); val type=Spinner(this).also{it.adapter=ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,listOf("Practice","Hifz Test","Tajweed Test"));form.addView(it)}; if(initialTest)type.setSelection(2)
        form.addView(text("Teaching material",14f,true));val materialValues=listOf("default","indo","noorani","interactive");val material=Spinner(this).also{it.adapter=ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,listOf("Default Quran","Indo-Pak Quran","Noorani Qaidah","Interactive Qaida"));form.addView(it)}
        // Surah fields are shown for Quran materials and Qaida page fields for the others; the
        // material listener below switches between them.
        val quranFields=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL};form.addView(quranFields);quranFields.addView(text("Surah",14f,true));val surah=Spinner(this);quranFields.addView(surah)
        val repository=QuranRepository(this)
        // Spinner position p holds surah p+1, which the save handler relies on when it adds one to
        // the selection.
        surah.adapter=ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,(1..114).map{"$it. ${repository.title(it)}"})
        quranFields.addView(text("From Ayah",13f,true));val from=EditText(this).apply{inputType=InputType.TYPE_CLASS_NUMBER;setText("1");quranFields.addView(this)}
        quranFields.addView(text("To Ayah",13f,true));val to=EditText(this).apply{inputType=InputType.TYPE_CLASS_NUMBER;setText("7");quranFields.addView(this)}
        val qaidaFields=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;visibility=View.GONE;form.addView(this)};qaidaFields.addView(text("From page / lesson",13f,true));val fromPage=EditText(this).apply{inputType=InputType.TYPE_CLASS_NUMBER;setText("1");qaidaFields.addView(this)}
        qaidaFields.addView(text("To page / lesson",13f,true));val toPage=EditText(this).apply{inputType=InputType.TYPE_CLASS_NUMBER;setText("5");qaidaFields.addView(this)}
        // Positions 0 and 1 are the two Quran materials in materialValues, so position<2 means
        // ayah input and anything else means page or lesson input.
        material.onItemSelectedListener=object:AdapterView.OnItemSelectedListener{override fun onItemSelected(parent:AdapterView<*>?,view:View?,position:Int,id:Long){val quran=position<2;quranFields.visibility=if(quran)View.VISIBLE else View.GONE;qaidaFields.visibility=if(quran)View.GONE else View.VISIBLE};override fun onNothingSelected(parent:AdapterView<*>?){}}
        // An empty set means the whole batch; the set keeps selection order and is sent only when
        // not empty.
        form.addView(text("Students",14f,true)); val selected=LinkedHashSet<String>(); val selectedLabel=text("All students in this batch",13f,false,muted); form.addView(selectedLabel)
        StudioUI.button(this,form,"Select Students / Individual",false){
            val index=batches.selectedItemPosition
            // Guards against the placeholder entry, which has no matching batch id.
            if(index<0 || index>=batchIds.size){message("Select a batch first");return@button}
            Academy.async(this,"teacher/batch-plans/${batchIds[index]}","GET",null,Academy.token(this),{message(it)}){data->
                val students=data.optJSONArray("students")?: JSONArray(); val ids=Array(students.length()){students.getJSONObject(it).optString("id")}; val labels=Array(students.length()){students.getJSONObject(it).optString("display_name")}; val checks=BooleanArray(ids.size){selected.contains(ids[it])}
                // The multi-choice callback only updates the local array; selected changes when
                // "Use Selected" is pressed. Choosing none there leaves the task for all students.
                AlertDialog.Builder(this).setTitle("Assign to selected students").setMultiChoiceItems(labels,checks){_,id,checked->checks[id]=checked}
                    .setPositiveButton("Use Selected"){_,_->selected.clear();for(i in checks.indices)if(checks[i])selected.add(ids[i]);selectedLabel.text=if(selected.isEmpty())"All students in batch" else "${selected.size} selected students"}
                    .setNeutralButton("All Students"){_,_->selected.clear();selectedLabel.text="All students in batch"}.setNegativeButton("Cancel",null).show()
            }
        }
        // Default due time is tomorrow at 18:00 in the device zone.
        var due=ZonedDateTime.now().plusDays(1).withHour(18).withMinute(0).withSecond(0);val dueLabel=text("Due: ${due.format(DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a"))}",13f,true);form.addView(dueLabel)
        StudioUI.button(this,form,"Choose Due Date & Time",false){
            // Date picker months are zero-based, hence month+1 when building the time and
            // monthValue-1 when opening; the time picker always opens at 18:00 in 12-hour mode.
            DatePickerDialog(this,{_,year,month,day->TimePickerDialog(this,{_,hour,minute->due=ZonedDateTime.of(year,month+1,day,hour,minute,0,0,ZoneId.systemDefault());dueLabel.text="Due: ${due.format(DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a"))}"},18,0,false).show()},due.year,due.monthValue-1,due.dayOfMonth).show()
        }
        form.addView(text("Passing mark (1–100)",13f,true));val pass=EditText(this).apply{inputType=InputType.TYPE_CLASS_NUMBER;setText("80");form.addView(this)}
        form.addView(text("Teacher's instructions",13f,true));val notes=EditText(this).apply{minLines=3;maxLines=5;hint="Practise the assigned verses before class.";form.addView(this)}
        val feedback=text("",13f,false,muted);form.addView(feedback)
        // Declared first because the click lambda disables the button that the same call returns.
        lateinit var save:Button
        save=StudioUI.button(this,form,"Assign to Student(s)"){
            val batchIndex=batches.selectedItemPosition
            // Validation stops at the first failure and writes the reason into the feedback label
            // instead of sending.
            if(batchIndex<0||batchIndex>=batchIds.size){feedback.text="Choose a batch.";return@button}
            if(title.text.toString().trim().length<2){feedback.text="Enter assignment title.";return@button}
            val passingMark=pass.text.toString().toIntOrNull();if(passingMark==null||passingMark!in 1..100){feedback.text="Passing mark must be 1–100.";return@button}
            // The due time must still be in the future at the moment of pressing save, not only
            // when it was chosen.
            if(!due.isAfter(ZonedDateTime.now())){feedback.text="Due date must be in future.";return@button}
            val materialCode=materialValues[material.selectedItemPosition]
            // due_at is sent as an ISO-8601 offset timestamp from the chosen zoned time.
            val body=JSONObject().put("title",title.text.toString().trim()).put("batch_id",batchIds[batchIndex]).put("material",materialCode).put("assignment_type",typeValues[type.selectedItemPosition]).put("passing_mark",passingMark).put("notes",notes.text.toString()).put("due_at",due.toOffsetDateTime().toString())
            if(selected.isNotEmpty())body.put("student_ids",JSONArray(selected.toList()))
            // Ayahs must satisfy 1 ≤ from ≤ to ≤ the surah's ayah count from QuranRepository; for
            // a surah of 7 ayahs, 3 to 9 is rejected. Page ranges use the same rule with a limit
            // of 108 for noorani and 17 for interactive.
            if(materialCode in listOf("default","indo")){val surahId=surah.selectedItemPosition+1;val f=from.text.toString().toIntOrNull();val t=to.text.toString().toIntOrNull();if(f==null||t==null||f !in 1..repository.ayat(surahId).size||t !in f..repository.ayat(surahId).size){feedback.text="Choose valid ayahs for this Surah.";return@button};body.put("surah",surahId).put("from_ayah",f).put("to_ayah",t)}else{val f=fromPage.text.toString().toIntOrNull();val t=toPage.text.toString().toIntOrNull();val maxPage=if(materialCode=="noorani")108 else 17;if(f==null||t==null||f !in 1..maxPage||t !in f..maxPage){feedback.text="Choose a page or lesson in 1–$maxPage";return@button};body.put("from_page",f).put("to_page",t)}
            // The button stays disabled while the request runs so a second tap cannot send a
            // duplicate.
            feedback.text="Assigning to selected students…";save.isEnabled=false
            // On error the button is re-enabled with the message shown; on success the server's
            // student count is reported and the teacher screen is rebuilt.
            Academy.async(this,"teacher/academy-assignments","POST",body,Academy.token(this),{save.isEnabled=true;feedback.text=it}){result->message("${result.optInt("students")} student(s) received the assignment.");showTeacher()}
        }
        // Fills the batch lists and spinner; with no batches the spinner shows a hint and its
        // index fails the batch guards. Choosing a batch clears the student selection, because
        // those ids belong to the previous batch, and moves the material spinner to the batch's
        // material, where an unknown code maps to index 0.
        Academy.async(this,"teacher/batch-plans","GET",null,Academy.token(this),{feedback.text=it}){data->val rows=data.optJSONArray("batches")?: JSONArray();for(i in 0 until rows.length()){val row=rows.optJSONObject(i)?:continue;batchIds.add(row.optString("id"));batchTitles.add(row.optString("title"));batchMaterials.add(row.optString("material","default"))};batches.adapter=ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,if(batchTitles.isEmpty())listOf("Create a batch first") else batchTitles);batches.onItemSelectedListener=object:AdapterView.OnItemSelectedListener{override fun onItemSelected(parent:AdapterView<*>?,view:View?,position:Int,id:Long){selected.clear();selectedLabel.text="All students in batch";if(position in batchMaterials.indices)material.setSelection(materialValues.indexOf(batchMaterials[position]).coerceAtLeast(0))};override fun onNothingSelected(parent:AdapterView<*>?){}}}
        // Cancel discards the form by rebuilding the teacher screen.
        StudioUI.button(this,root,"Cancel",false){showTeacher()}
    }
    /**
     * Student screen listing this student's assignments with practice totals, results and the
     * actions allowed for each status.
     */
    private fun showStudent(){
        val root=StudioUI.page(this,"My Assignments","Practise · Recite · Review marks")
        StudioUI.card(this,root,0xFFE6F2FA.toInt()).apply{addView(text("Your teacher's lessons",20f,true));addView(text("Open the exact assigned Quran or Qaida, practise, and tell your teacher when you are ready for a live recitation.",13f,false,muted))}
        val list=StudioUI.card(this,root);list.addView(text("Your saved practice and submitted work are shared with desktop, tablet, and phone.",12f,false,muted)); val stack=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL};list.addView(stack);stack.addView(text("Loading your assignments…"))
        Academy.async(this,"student/academy-assignments","GET",null,Academy.token(this),{stack.removeAllViews();stack.addView(text(it))}){data-> 
            stack.removeAllViews();val assignments=data.optJSONArray("assignments")?: JSONArray();if(assignments.length()==0)stack.addView(text("No assignments yet. Your teacher will assign them.",14f,false,muted))
            for(i in 0 until assignments.length()){val row=assignments.optJSONObject(i)?:continue;val reviewed=row.optString("status")=="reviewed";val shell=StudioUI.card(this,stack,if(reviewed)0xFFE6F4E7.toInt() else 0xFFFFF2D9.toInt());shell.addView(text(row.optString("title"),18f,true));val ref=row.optJSONObject("content_ref")?: JSONObject();shell.addView(text(summary(ref),13f,false));shell.addView(text("Teacher: ${row.optString("teacher_name")}",12f,false,muted));val due=row.optString("due_at");if(due.isNotBlank() && due!="null")shell.addView(text("Due: ${stamp(due)}",12f,false,muted));shell.addView(text("Practice: ${row.optInt("practice_attempts")} attempt(s) · ${row.optInt("practice_minutes")} minutes",13f,true));
                // Reviewed tasks show points and outcome, green for "passed" and orange otherwise;
                // any other status offers the practice material.
                if(reviewed){val pass=row.optString("outcome")=="passed";shell.addView(text("Result: ${row.optInt("points")}/100 · ${if(pass)"PASSED" else "NEEDS PRACTICE"}",17f,true,if(pass)0xFF078A56.toInt() else 0xFFB86517.toInt()));val feedback=row.optString("teacher_feedback");if(feedback.isNotBlank()&&feedback!="null")shell.addView(text("Teacher feedback: $feedback",13f,false))}else{shell.addView(text("Status: ${row.optString("status").uppercase(Locale.ROOT)}",13f,true,AcademyVisual.teal));StudioUI.button(this,shell,"Open Practice Material",false){openTask(row)};
                    // Practice can be logged until the task is submitted, and the submit button
                    // appears only after at least one saved attempt; a successful submit rebuilds
                    // the list.
                    if(row.optString("status")!="submitted"){StudioUI.button(this,shell,"Save Practice Attempt",false){practiceTask(row)};if(row.optInt("practice_attempts")>0){StudioUI.button(this,shell,"Submit Work for Teacher Review"){Academy.async(this,"student/academy-assignments/${row.optString("id")}/ready","POST",JSONObject().put("comment","Practice completed; ready for review"),Academy.token(this),{message(it)}){showStudent()}}}else shell.addView(text("Practise and save at least one attempt before submitting.",12f,false,muted))}else shell.addView(text("Ready · Your teacher can now assess your recitation in class.",13f,false))}
            }
        }
        StudioUI.button(this,root,"Back to Student Home",false){finish()}
    }
    /**
     * Dialog for logging one practice attempt on the given task.
     */
    private fun practiceTask(task:JSONObject){
        // Child order matters: index 0 is the heading, 1 minutes, 2 sections and 3 notes, and the
        // save handler reads them back by those positions.
        val body=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(18),dp(8),dp(18),dp(8));addView(text("Record the practice you completed for: ${task.optString("title")}",15f,true));EditText(this@AcademyAssignmentsActivity).apply{inputType=InputType.TYPE_CLASS_NUMBER;hint="Minutes practiced";setText("10");addView(this)}; EditText(this@AcademyAssignmentsActivity).apply{inputType=InputType.TYPE_CLASS_NUMBER;hint="Ayahs / sections completed";setText("1");addView(this)}; EditText(this@AcademyAssignmentsActivity).apply{hint="Your practice notes: which ayahs, pronunciation or Qaida lessons?";minLines=3;maxLines=5;addView(this)}}
        // Minutes must be 1–180 and sections 0–200; an invalid entry shows a message and the
        // dialog closes without sending. After a successful save the student list is rebuilt.
        AlertDialog.Builder(this).setTitle("Save Practice Attempt").setView(body).setPositiveButton("Save"){_,_->val minutes=body.getChildAt(1).let{(it as EditText).text.toString().toIntOrNull()};val sections=body.getChildAt(2).let{(it as EditText).text.toString().toIntOrNull()};val notes=body.getChildAt(3).let{(it as EditText).text.toString()};if(minutes==null||minutes !in 1..180||sections==null||sections !in 0..200){message("Practice must be 1–180 minutes and 0–200 sections.");return@setPositiveButton};Academy.async(this,"student/academy-assignments/${task.optString("id")}/practice","POST",JSONObject().put("minutes",minutes).put("completed_sections",sections).put("practice_note",notes),Academy.token(this),{message(it)}){Toast.makeText(this,"Practice saved to My Homework",Toast.LENGTH_LONG).show();showStudent()}}.setNegativeButton("Cancel",null).show()
    }
    /**
     * Sends one message to a set of active students, through a direct thread for one recipient or
     * a group thread for several.
     */
    private fun showMessageComposer(){
        // Returns at once for non-teacher roles, as the request needs teacher access.
        if(!teacher())return
        Academy.async(this,"teacher/students","GET",null,Academy.token(this),{message(it)}){data->
            val students=data.optJSONArray("students")?: JSONArray()
            val rows=(0 until students.length()).mapNotNull{students.optJSONObject(it)}
            // Suspended and archived students are left out; a missing status counts as active.
            val active=rows.filterNot{listOf("suspended","archived").contains(it.optString("status","active"))}
            // The label returns from the async success lambda, ending this callback only.
            if(active.isEmpty()){message("No enrolled students are available.");return@async}
            val labels=active.map{it.optString("display_name",it.optString("username","Student"))}.toTypedArray()
            // Every student starts checked to match the default "All Students" scope.
            val checked=BooleanArray(labels.size){true}
            val body=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(16),dp(8),dp(16),dp(6))}
            body.addView(text("Recipients: All, Selected or Individual",14f,true))
            val scope=Spinner(this).apply{adapter=ArrayAdapter(this@AcademyAssignmentsActivity,android.R.layout.simple_spinner_dropdown_item,listOf("All Students","Selected Students","Individual"));body.addView(this)}
            val list=ListView(this).apply{choiceMode=ListView.CHOICE_MODE_MULTIPLE;adapter=ArrayAdapter(this@AcademyAssignmentsActivity,android.R.layout.simple_list_item_multiple_choice,labels);(0 until labels.size).forEach{setItemChecked(it,true)};layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(190));body.addView(this)}
            // "All Students" rechecks everyone and "Individual" keeps only the first student;
            // "Selected Students" leaves the checks as they are.
            scope.onItemSelectedListener=object:AdapterView.OnItemSelectedListener{override fun onItemSelected(p:AdapterView<*>?,v:View?,pos:Int,id:Long){if(pos==0)(0 until labels.size).forEach{list.setItemChecked(it,true)};if(pos==2)(0 until labels.size).forEach{list.setItemChecked(it,it==0)}};override fun onNothingSelected(p:AdapterView<*>?){}}
            body.addView(text("Message",13f,true));val input=EditText(this).apply{minLines=4;maxLines=6;hint="Write your message to students";body.addView(this)}
            AlertDialog.Builder(this).setTitle("Message Students").setView(body).setPositiveButton("Send"){_,_->
                val ids=active.indices.filter{list.isItemChecked(it)}.map{active[it].optString("id")}
                val text=input.text.toString().trim()
                // Needs one to 40 recipients and a non-blank message of at most 2000 characters;
                // "Individual" scope needs exactly one checked student.
                if(ids.isEmpty()||text.isBlank()||text.length>2000||ids.size>40||(scope.selectedItemPosition==2&&ids.size!=1)){message("Select valid recipients (up to 40) and write a message.");return@setPositiveButton}
                // A single id uses a direct thread even when the scope was "All" or "Selected".
                val path=if(ids.size==1)"chat/direct" else "chat/groups"
                // Group threads are titled with today's local date.
                val payload=if(ids.size==1)JSONObject().put("student_id",ids[0]) else JSONObject().put("title","Class message · ${LocalDate.now()}").put("student_ids",JSONArray(ids))
                // Two chained requests: the first returns a thread_id and the second posts the
                // text into that thread, so the body is sent only after the thread exists.
                Academy.async(this,path,"POST",payload,Academy.token(this),{message(it)}){threadPayload->
                    Academy.async(this,"chat/threads/${threadPayload.optString("thread_id")}/messages","POST",JSONObject().put("body",text),Academy.token(this),{message(it)}){Toast.makeText(this,"Message sent to ${ids.size} student(s)",Toast.LENGTH_LONG).show()}
                }
            }.setNegativeButton("Cancel",null).show()
        }
    }
    /**
     * Opens the material named by the task's content reference.
     */
    private fun openTask(task:JSONObject){
        val ref=task.optJSONObject("content_ref")?:JSONObject()
        val material=ref.optString("material","default")
        // Marks the task as started; both callbacks are empty and the screen launch below does not
        // wait for the reply.
        Academy.async(this,"student/academy-assignments/${task.optString("id")}/start","POST",JSONObject(),Academy.token(this),{},{})
        if(material=="indo" || material=="default"){
            // Quran tasks open the reciter at the assigned surah and first ayah, defaulting to 1
            // and 1.
            startActivity(Intent(this,ReciterStudioActivity::class.java).putExtra("indo_pak",material=="indo").putExtra("assignment_surah",ref.optInt("surah",1)).putExtra("assignment_ayah",ref.optInt("from_ayah",1)))
        } else if(material=="interactive"){
            startActivity(Intent(this,QaidaActivity::class.java).putExtra("qaida_lesson",ref.optInt("from_page",1)))
        } else if(material=="noorani"){
            // Noorani tasks open the materials screen at the first assigned PDF page; any other
            // material code starts no screen.
            startActivity(Intent(this,AcademyTeachingMaterialsActivity::class.java).putExtra("guest_materials",true).putExtra("start_pdf_page",ref.optInt("from_page",1)))
        }
    }
}
