// The host's part for a person trying the app: starts the stand-ins (unless -Dlaunch.standIns=false),
// launches MainActivity under Robolectric, lets it settle and prints the texts of the screen it shows.
// Run: mvn -q test -Dtest=Launch   (see README)
package launcher

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.jalvolix.torob.ui.MainActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Stubs

/**
 * Robolectric runs the activity on the host JVM, so no device or emulator is needed.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    /**
     * An empty rule starts no activity of its own; here it only waits for idle and reads the
     * semantics tree of the activity launched below.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // use closes the scenario after the screen is printed, which ends the activity.
        ActivityScenario.launch(MainActivity::class.java).use {
            var last = ""
            var stableSince = System.currentTimeMillis()
            val end = System.currentTimeMillis() + SETTLE_LIMIT_MS
            while (System.currentTimeMillis() < end) {
                compose.waitForIdle()
                val now = texts()
                if (now != last) { last = now; stableSince = System.currentTimeMillis() }
                // Stops once the screen has text that has been unchanged for over 3 s. Text first
                // seen at 1 s and never changed ends the loop on the first poll after 4 s; a
                // screen that stays blank keeps polling until the 30 s limit.
                if (now.isNotBlank() && System.currentTimeMillis() - stableSince > STABLE_MS) break
                Thread.sleep(200)
            }
            // Prints the last text read, whether or not it settled.
            println("----- screen -----\n$last\n------------------")
        }
    }

    /**
     * The unmerged tree keeps each node's text on its own line instead of folding it into a
     * parent.
     */
    private fun texts(): String = buildList { collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), this) }
        .joinToString("\n")

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        // Field contents are put in brackets to set them apart from labels.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.children.forEach { collect(it, out) }
    }

    companion object {
        private const val SETTLE_LIMIT_MS = 30_000L
        private const val STABLE_MS = 3_000L

        @JvmStatic
        @BeforeClass
        fun standIns() {
            if (System.getProperty("launch.standIns", "true") == "true") Stubs.startOnce()
        }
    }
}
