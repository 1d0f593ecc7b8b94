/*
 * Builds the Send Feedback dialog and the text and HTTP request behind it. FeedbackDialog keeps
 * each field in remembered Compose state, reads the project's custom products and unit setting
 * from the store, and decides from them whether Send is enabled. submit takes the same states,
 * joins the productRequestBody text with any notes, sets the state to SENDING and launches
 * submitSuccess in the given scope, whose answer turns the state into SUCCESS or FAILURE.
 * sendFeedback posts a URL-encoded form on the IO dispatcher and reduces any failure to false.
 */
package com.lorlanix.ui.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.GlassAlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The form endpoint feedback is posted to. The code names no address of its own; the system
 * property `lorlanix.feedbackUrl` or the environment variable `LORLANIX_FEEDBACK_URL` sets it
 * (a local stand-in, for one).
 */
private fun feedbackUrl(): String =
    System.getProperty("lorlanix.feedbackUrl") ?: System.getenv("LORLANIX_FEEDBACK_URL") ?: "https://feedback.example/submit"

/**
 * Posts one feedback form (URL-encoded fields category, message, appVersion, os and, when given,
 * email) and answers whether the endpoint accepted it (a 2xx status). No exception escapes: a
 * network failure is false.
 */
internal suspend fun sendFeedback(
    category: String,
    body: String,
    appVersion: String,
    os: String,
    replyEmail: String?,
): Boolean = withContext(Dispatchers.IO) {
    // Any exception from building the URL, connecting, writing or reading the status is caught
    // here, and getOrDefault turns it into false.
    runCatching {
        // listOfNotNull drops the email pair when replyEmail is null, so the form then has four
        // fields.
        val fields = listOfNotNull(
            "category" to category, "message" to body, "appVersion" to appVersion, "os" to os,
            replyEmail?.let { "email" to it },
        )
        // Only values are encoded, because the keys are fixed plain words; for example "a b&c"
        // becomes "a+b%26c", so a stray & or = in a message cannot split a field.
        val form = fields.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val conn = URL(feedbackUrl()).openConnection() as HttpURLConnection
        // Both timeouts are 10 seconds, so an endpoint that hangs ends as an exception and
        // therefore false, rather than a call that never returns.
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.requestMethod = "POST"
        // doOutput must be set before outputStream is read, or the connection refuses to give a
        // request body.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        // The finally block disconnects even when the write throws; that exception still reaches
        // runCatching.
        val code = try {
            conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request and waits for the status line.
            conn.responseCode
        } finally {
            conn.disconnect()
        }
        // Only 2xx counts as accepted; 4xx and 5xx give false without an exception.
        code in 200..299
    }.getOrDefault(false)
}

/** The text a product request sends: the chosen custom product, or the typed specs, and the datasheet. */
internal fun productRequestBody(
    mode: ProductRequestMode,
    selectedCustomID: String,
    customProducts: List<CustomProduct>,
    draft: ProductRequestDraft,
    datasheetURL: String,
    useMetric: Boolean,
): String = buildList {
    // The product is found by comparing each id's string form with selectedCustomID; no match
    // leaves product null.
    val product = customProducts.firstOrNull { it.id.toString() == selectedCustomID }
    // A custom product's specs go out in the same lines as typed ones.
    val specs = if (mode != ProductRequestMode.FROM_CUSTOM) draft else product?.spec?.run {
        // The string fields are filled positionally in the same order as the typed draft, with an
        // empty manufacturer, so the spec lines below read one shape for both modes.
        ProductRequestDraft(displayName, "", "$pixelsWide", "$pixelsTall", "$panelWidthMM", "$panelHeightMM", "$maxWatts", "$weightLbs", "$maxNits")
    }
    // In FROM_CUSTOM mode with no match, the body says "(none chosen)" and has no spec lines,
    // because specs is also null.
    if (mode == ProductRequestMode.FROM_CUSTOM) {
        add("Custom product: ${product?.displayName ?: "(none chosen)"}")
        if (product != null) add("Custom product id: ${product.id}")
    } else {
        // The product name is always sent in typed mode, while the manufacturer line appears only
        // when it isn't blank.
        add("Product: ${draft.name}")
        if (draft.manufacturer.isNotBlank()) add("Manufacturer: ${draft.manufacturer}")
    }
    // specs is null only in FROM_CUSTOM mode when no product matched or it has no spec.
    if (specs != null) {
        add("Pixels per panel: ${specs.pixelsWideInt} × ${specs.pixelsTallInt}")
        // Inches are added only for non-metric users; for example a 500 × 1000 mm panel gives "
        // (19.69 × 39.37 in)", since each side is divided by 25.4.
        val inches = if (useMetric) "" else " (%.2f × %.2f in)".format(specs.panelWidthMM / 25.4, specs.panelHeightMM / 25.4)
        add("Panel size: ${specs.panelWidthMM} × ${specs.panelHeightMM} mm$inches")
        add("Power per panel: ${specs.wattsPerPanelD} W")
        add("Weight per panel: ${specs.weightLbsD} lbs")
        add("Max brightness: ${specs.maxNitsInt} nits")
    }
    // The datasheet line is left out when blank, and its URL is trimmed of surrounding spaces.
    if (datasheetURL.isNotBlank()) add("Datasheet: ${datasheetURL.trim()}")
}.joinToString("\n")

/** Sends the form when [canSubmit]; [submitStateDelegate] goes SENDING, then SUCCESS or FAILURE. */
internal fun submit(
    canSubmit: Boolean,
    isProductRequest: Boolean,
    scope: CoroutineScope,
    productModeDelegate: MutableState<ProductRequestMode>,
    selectedCustomIDDelegate: MutableState<String>,
    customProductsDelegate: State<List<CustomProduct>>,
    draftDelegate: MutableState<ProductRequestDraft>,
    datasheetURLDelegate: MutableState<String>,
    messageDelegate: MutableState<String>,
    useMetricDelegate: State<Boolean>,
    submitStateDelegate: MutableState<SubmitState>,
    osName: String,
    osVersion: String,
    categoryDelegate: MutableState<FeedbackCategory>,
    replyEmailDelegate: MutableState<String>,
) {
    // Returning here leaves the state untouched, so a click while Send is not allowed changes
    // nothing.
    if (!canSubmit) return
    // The message is trimmed, so notes made only of whitespace add nothing to a product request.
    val message = messageDelegate.value.trim()
    val body = if (isProductRequest) {
        val specs = productRequestBody(
            productModeDelegate.value, selectedCustomIDDelegate.value, customProductsDelegate.value,
            draftDelegate.value, datasheetURLDelegate.value, useMetricDelegate.value,
        )
        // A blank line separates the spec text from the user's notes; with no notes the body is
        // the specs alone.
        if (message.isEmpty()) specs else "$specs\n\n$message"
    } else message
    // SENDING is set before the coroutine starts, so the next recomposition disables Send and a
    // second click can't post twice.
    submitStateDelegate.value = SubmitState.SENDING
    scope.launch {
        // The work runs in the caller's scope, so the state update below is skipped if that scope
        // is cancelled first.
        val ok = submitSuccess(body, osName, osVersion, categoryDelegate, replyEmailDelegate)
        submitStateDelegate.value = if (ok) SubmitState.SUCCESS else SubmitState.FAILURE
    }
}

/** Help > Send Feedback…: a bug, an idea, a product request or a word, with an optional reply address. */
@Composable
fun FeedbackDialog(store: ProjectStore, onDismiss: () -> Unit) {
    // The scope is tied to the dialog's composition, so a send still running when the dialog
    // leaves is cancelled.
    val scope = rememberCoroutineScope()
    val category = remember { mutableStateOf(FeedbackCategory.BUG) }
    val productMode = remember { mutableStateOf(ProductRequestMode.NEW_SPEC) }
    val selectedCustomID = remember { mutableStateOf("") }
    // Store values are collected as state, so the product list and unit setting update while the
    // dialog is open.
    val customProducts = store.customProducts.collectAsState()
    val draft = remember { mutableStateOf(ProductRequestDraft()) }
    val datasheetURL = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val useMetric = store.useMetric.collectAsState()
    val submitState = remember { mutableStateOf(SubmitState.IDLE) }
    val replyEmail = remember { mutableStateOf("") }

    // Switching category keeps every other field's value; only what is shown and required changes.
    val isProductRequest = category.value == FeedbackCategory.PRODUCT_REQUEST
    val filled = when {
        !isProductRequest -> message.value.isNotBlank()
        // The chosen id must still be in the current list, so a product deleted after it was
        // chosen makes Send unavailable again.
        productMode.value == ProductRequestMode.FROM_CUSTOM -> customProducts.value.any { it.id.toString() == selectedCustomID.value }
        else -> draft.value.name.isNotBlank()
    }
    // SUCCESS stays final, so the same feedback can't be sent twice, while FAILURE allows another
    // try.
    val canSubmit = filled && submitState.value != SubmitState.SENDING && submitState.value != SubmitState.SUCCESS

    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Send Feedback") },
        text = {
            Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each category button has weight 1, so all categories share the row's width
                // equally.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FeedbackCategory.entries.forEach { c ->
                        val label: @Composable () -> Unit = { Text("${c.icon}\n${c.buttonLabel}", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall) }
                        // The selected category is a filled button with an empty click handler, so
                        // clicking it again does nothing.
                        if (c == category.value) Button(onClick = {}, modifier = Modifier.weight(1f)) { label() }
                        else OutlinedButton(onClick = { category.value = c }, modifier = Modifier.weight(1f)) { label() }
                    }
                }
                if (isProductRequest) {
                    ProductRequestMode.entries.forEach { m ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = productMode.value == m, onClick = { productMode.value = m })
                            Text(m.label, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // Typed draft values survive switching to FROM_CUSTOM and back, because only
                    // the mode decides which inputs are shown and sent.
                    if (productMode.value == ProductRequestMode.FROM_CUSTOM) {
                        // An empty list shows this note, and no product can be chosen, so Send
                        // stays disabled in this mode.
                        if (customProducts.value.isEmpty()) Text("This project has no custom products.", style = MaterialTheme.typography.bodySmall)
                        customProducts.value.forEach { p ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected = selectedCustomID.value == p.id.toString(), onClick = { selectedCustomID.value = p.id.toString() })
                                Text(p.displayName, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    } else {
                        // Each field replaces the whole draft through copy, so the state changes
                        // and the dialog recomposes with the new text.
                        DraftField("Product name", draft.value.name) { draft.value = draft.value.copy(name = it) }
                        DraftField("Manufacturer", draft.value.manufacturer) { draft.value = draft.value.copy(manufacturer = it) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            DraftField("Pixels wide", draft.value.pixelsWide, Modifier.weight(1f)) { draft.value = draft.value.copy(pixelsWide = it) }
                            DraftField("Pixels tall", draft.value.pixelsTall, Modifier.weight(1f)) { draft.value = draft.value.copy(pixelsTall = it) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            DraftField("Panel width (mm)", draft.value.widthInput, Modifier.weight(1f)) { draft.value = draft.value.copy(widthInput = it) }
                            DraftField("Panel height (mm)", draft.value.heightInput, Modifier.weight(1f)) { draft.value = draft.value.copy(heightInput = it) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            DraftField("Watts per panel", draft.value.wattsPerPanel, Modifier.weight(1f)) { draft.value = draft.value.copy(wattsPerPanel = it) }
                            DraftField("Weight (lbs)", draft.value.weightLbs, Modifier.weight(1f)) { draft.value = draft.value.copy(weightLbs = it) }
                            DraftField("Max nits", draft.value.maxNits, Modifier.weight(1f)) { draft.value = draft.value.copy(maxNits = it) }
                        }
                    }
                    DraftField("Datasheet URL", datasheetURL.value) { datasheetURL.value = it }
                }
                // The same message field is required for ordinary feedback but optional for
                // product requests, which the label shows.
                OutlinedTextField(
                    value = message.value,
                    onValueChange = { message.value = it },
                    label = { Text(if (isProductRequest) "Notes (optional)" else "Message") },
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth().testTag("feedback-message"),
                )
                // The reply address is a plain text field with no format check here.
                DraftField("Your email, if you'd like a reply (optional)", replyEmail.value) { replyEmail.value = it }
                // IDLE shows no status line, and each other state shows one line of text.
                when (submitState.value) {
                    SubmitState.SENDING -> Text("Sending…")
                    SubmitState.SUCCESS -> Text("Thanks! Your feedback was sent.", color = MaterialTheme.colorScheme.primary)
                    SubmitState.FAILURE -> Text("Couldn't send your feedback. Check your connection and try again.", color = MaterialTheme.colorScheme.error)
                    SubmitState.IDLE -> {}
                }
            }
        },
        confirmButton = {
            if (submitState.value == SubmitState.SUCCESS) Button(onClick = onDismiss) { Text("Done") }
            else Button(
                enabled = canSubmit,
                onClick = FeedbackDialogSubmitAction(
                    canSubmit, isProductRequest, scope, productMode, selectedCustomID, customProducts, draft, datasheetURL,
                    message, useMetric, submitState, System.getProperty("os.name") ?: "", System.getProperty("os.version") ?: "",
                    category, replyEmail,
                ),
            ) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Single-line labelled text field. Its label is also its test tag, so tests find each field by its
 * visible label, and callers in rows pass a weighted modifier in place of the full-width default.
 */
@Composable
private fun DraftField(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = modifier.testTag(label))
}
