/*
 * Shows the add-shop form: an optional server-suggested shop card, a link field, a domain field,
 * and a list of matches when a domain fits several shops. Screen state comes from the view model's
 * ui and searchingDomain flows. The field text and the "domain not found" message are kept
 * locally. Buttons call the view model, and results come back through those flows and the
 * domainNotFound stream. Two effects keyed on the view model run when the screen enters
 * composition: one asks for the lead suggestion, the other listens for not-found domains until the
 * screen leaves.
 */
package com.jalvolix.torob.ui.wizard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.R
import com.jalvolix.torob.ui.home.HomeViewModel
import com.jalvolix.torob.ui.theme.Space

/**
 * Adding a shop: by its Torob link ([HomeViewModel.addShop]), by its domain
 * ([HomeViewModel.addByDomain], with a picker for several matches), or from the server's suggested
 * shop. The route navigates to the added shop; [onFinish] (null while no shop exists) leaves the
 * wizard for home.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WizardScreen(vm: HomeViewModel, onFinish: (() -> Unit)?) {
    // Drives the suggestion card, the add error and the domain match list.
    val ui by vm.ui.collectAsState()
    // True while a domain search runs; it disables the search button and shows the spinner.
    val searching by vm.searchingDomain.collectAsState()
    // Held with remember, so the typed text survives recomposition but not a configuration change.
    var link by remember { mutableStateOf("") }
    var domain by remember { mutableStateOf("") }
    // Null means no message. It is set from domainNotFound and cleared when a new domain search
    // starts.
    var notFoundDomain by remember { mutableStateOf<String?>(null) }

    // Runs once while this view model stays the same; a different vm instance restarts it.
    LaunchedEffect(vm) { vm.checkLeadSuggestion() }
    // collect suspends for as long as the effect lives. Each emitted domain replaces the message,
    // and leaving the screen cancels the collection.
    LaunchedEffect(vm) { vm.domainNotFound.collect { notFoundDomain = it } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.add_shop)) },
                navigationIcon = {
                    if (onFinish != null) {
                        // The back arrow appears only when onFinish is non-null and calls it
                        // directly.
                        IconButton(onClick = onFinish) {
                            // An auto-mirrored icon, so under right-to-left layout the arrow
                            // points right.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            // The card shows only while the view model holds a suggestion; confirm and cancel hand
            // the choice back to it.
            ui.leadSuggestion?.let { s ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(Space.md)) {
                        // A blank display name falls back to the external id, e.g. displayName ""
                        // with externalId "5001" shows 5001.
                        Text("فروشگاه پیشنهادی: ${s.displayName.ifBlank { s.externalId }}", style = MaterialTheme.typography.titleSmall)
                        // The domain line is left out when the suggestion has no domain.
                        if (s.domain.isNotBlank()) {
                            Text(s.domain, style = MaterialTheme.typography.bodySmall)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                            // Passes the suggestion object shown on the card, not a fresh lookup.
                            TextButton(onClick = { vm.acceptLeadSuggestion(s) }) { Text(stringResource(R.string.confirm)) }
                            TextButton(onClick = { vm.declineLeadSuggestion() }) { Text(stringResource(R.string.cancel)) }
                        }
                    }
                }
            }

            // Explanatory note; it uses the muted onSurfaceVariant colour so it reads as secondary
            // to the fields.
            Text(
                stringResource(R.string.add_shop_note),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // By link.
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                label = { Text(stringResource(R.string.add_shop_hint)) },
                placeholder = { Text(stringResource(R.string.add_shop_example)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Each press calls resetAddState and then addShop, in that order, with the raw field
            // text. The button stays disabled while the field is empty or only whitespace.
            Button(
                onClick = {
                    vm.resetAddState()
                    vm.addShop(link)
                },
                enabled = link.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.add_shop)) }

            // Shows whatever error string the view model last set for the link path.
            ui.addError?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }

            // By domain.
            OutlinedTextField(
                value = domain,
                onValueChange = { domain = it },
                label = { Text("دامنه\u200cی فروشگاه") },
                placeholder = { Text("example.ir") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The spinner sits beside the button so the button keeps its place while searching.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                // The local not-found message is cleared before searching, so a message for an
                // earlier domain does not stay up during the new search. Only an active search
                // disables the button.
                OutlinedButton(
                    onClick = {
                        notFoundDomain = null
                        vm.addByDomain(domain)
                    },
                    enabled = !searching,
                ) { Text("جستجو با دامنه") }
                // Sized at 24 dp with a thin stroke to fit the button's row height.
                if (searching) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            // The message names the domain as emitted by the view model, which may differ from
            // what is now in the field.
            notFoundDomain?.let { d ->
                Text(
                    "فروشگاهی با دامنه\u200cی $d در ترب پیدا نشد.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Several shops share the domain: the owner picks one.
            if (ui.domainMatches.isNotEmpty()) {
                // Shown only while the view model holds at least one match.
                Text("چند فروشگاه با این دامنه پیدا شد؛ یکی را انتخاب کنید:", style = MaterialTheme.typography.titleSmall)
                // Each match is a whole clickable card; tapping it passes that match to
                // pickDomainMatch.
                ui.domainMatches.forEach { m ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { vm.pickDomainMatch(m) },
                    ) {
                        Column(Modifier.padding(Space.md)) {
                            // Same blank-name fallback to the external id as the suggestion card.
                            Text(m.displayName.ifBlank { m.externalId }, style = MaterialTheme.typography.titleSmall)
                            // Blank domains become null and listOfNotNull drops nulls, e.g. domain
                            // "a.ir" with city null shows "a.ir". With neither, the line is empty.
                            Text(
                                listOfNotNull(m.domain.ifBlank { null }, m.city).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // Cancel goes through resetAddState, the same call the link button makes before
                // adding.
                TextButton(onClick = { vm.resetAddState() }) { Text(stringResource(R.string.cancel)) }
            }
        }
    }
}
