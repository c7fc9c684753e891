package app.evbeto

import android.app.Activity
import android.os.Bundle

class AcademyBatchesActivity : Activity() {
    /**
     * The panel builds the whole screen; a batch_id (from the batch planner after saving) opens that
     * batch directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra("batch_id").orEmpty()
        if (id.isBlank()) AcademyBatchesPanel(this).showBatches()
        else AcademyBatchesPanel(this).showBatch(id, intent.getStringExtra("batch_title").orEmpty())
    }
}
