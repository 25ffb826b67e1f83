/*
 * Runs the contacts section as two panes: the home list sits in the primary pane, and a nested
 * NavHost in the secondary pane shows the organization, department, search, add, edit and detail
 * pages. Directory data comes from the repository flow, with the current account's tenant name
 * laid over it when one is found. Add, update and delete go through the view model, whose one-shot
 * events show a toast, may pop the page that issued them, and are then handed back through
 * consumeEvent. Whether a child page is open is worked out from the current back-stack route, and
 * every back, cancel and close path goes through returnToPreviousPage, which will not pop while a
 * submit is running.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.presentation.activity.MailSearchActivity
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import com.zalvafen.androidexample.presentation.adaptive.supportsDualPane
import com.zalvafen.androidexample.presentation.page.common.AdaptivePaneScaffold
import com.zalvafen.androidexample.presentation.viewmodel.ContactManagementEvent
import com.zalvafen.androidexample.presentation.viewmodel.ContactManagementUiState
import com.zalvafen.androidexample.presentation.viewmodel.ContactManagementViewModel

/**
 * onChildVisibilityChanged is called with true only when a child route is open and the layout
 * cannot show both panes. primaryPaneBottomBar is drawn under the home page inside the primary
 * pane.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
fun ContactsNavigation(
    navController: NavHostController,
    adaptiveState: AdaptiveLayoutState,
    onChildVisibilityChanged: (Boolean) -> Unit,
    primaryPaneBottomBar: @Composable () -> Unit = {}
) {
    val context = LocalContext.current
    val directoryRepository = BusinessComponent.directoryRepository
    val contactViewModel: ContactManagementViewModel = viewModel()
    val contactUiState by contactViewModel.uiState.collectAsState()
    // A null value from the repository becomes a default ContactDirectoryUiState, so the pages
    // always get a non-null directory.
    val directoryData by directoryRepository.data.collectAsState()
    // Kept across configuration changes and empty until the account list loads, so the
    // repository's organization name shows until then.
    var tenantName by rememberSaveable { mutableStateOf("") }
    // Rebuilt when either input changes. A blank tenant name keeps the repository's organization
    // name; otherwise it replaces it, for example " Sales " from the account list arrives trimmed
    // as "Sales".
    val directoryState = remember(directoryData, tenantName) {
        (directoryData?.toContactDirectoryUiState() ?: ContactDirectoryUiState()).let { state ->
            if (tenantName.isBlank()) state else state.copy(organizationName = tenantName)
        }
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the NavHost builds its graph there is no back-stack entry, so a null entry counts as
    // the empty start route and no child page is reported.
    val currentRoute = backStackEntry?.destination?.route ?: "contacts/empty"
    // Routes are compared as patterns such as "contacts/detail/{contactId}", not as filled-in
    // paths, both here and in the event handling below.
    val hasChildPage = currentRoute != "contacts/empty"
    val supportsDualPane = adaptiveState.supportsDualPane

    // Keyed on both values so the caller is told again when the window changes size. A child page
    // on a single-pane layout reports true; the same page on a dual-pane layout reports false.
    LaunchedEffect(hasChildPage, supportsDualPane) {
        onChildVisibilityChanged(hasChildPage && !supportsDualPane)
    }

    // Runs once when this composable enters composition. The cached directory is loaded first,
    // then the account list. A failed result leaves tenantName as it was, and a list with no
    // current account sets it to empty.
    LaunchedEffect(Unit) {
        directoryRepository.loadCached()
        val tenants = BusinessComponent.loginRepository.getAccountList()
        if (tenants is ApiResult.Success) {
            tenantName = tenants.data.firstOrNull { account -> account.isCurrent }
                ?.tenantName
                ?.trim()
                .orEmpty()
        }
    }

    val contactEvent = contactUiState.event
    // Restarts whenever the event value changes. A null event does nothing. After the toast and
    // the optional pop, consumeEvent is called on the view model.
    LaunchedEffect(contactEvent) {
        val event = contactUiState.event ?: return@LaunchedEffect
        // The when is exhaustive over ContactManagementEvent, so adding a new event type requires
        // a message key here and a close rule below.
        val message = when (event) {
            ContactManagementEvent.ADD_SUCCEEDED -> "contacts.add_success"
            ContactManagementEvent.ADD_FAILED -> "contacts.add_failed"
            ContactManagementEvent.UPDATE_SUCCEEDED -> "contacts.update_success"
            ContactManagementEvent.UPDATE_FAILED -> "contacts.update_failed"
            ContactManagementEvent.DELETE_SUCCEEDED -> "contacts.delete_success"
            ContactManagementEvent.DELETE_FAILED -> "contacts.delete_failed"
            ContactManagementEvent.LOAD_FAILED -> "contacts.load_failed"
        }
        Toast.makeText(context, LanguageManager.text(message), Toast.LENGTH_SHORT).show()
        // A page closes only if the user is still on the page that started the action.
        // ADD_SUCCEEDED on "contacts/add" pops, but the same event on the search page does not.
        // Failed add, update or delete keeps the form open. LOAD_FAILED closes the edit page,
        // which would otherwise stay on its loading pane.
        val shouldClose = when (event) {
            ContactManagementEvent.ADD_SUCCEEDED -> currentRoute == "contacts/add"
            ContactManagementEvent.UPDATE_SUCCEEDED -> {
                currentRoute == "contacts/edit/{editContactId}"
            }

            ContactManagementEvent.DELETE_SUCCEEDED -> currentRoute == "contacts/detail/{contactId}"
            ContactManagementEvent.ADD_FAILED,
            ContactManagementEvent.UPDATE_FAILED,
            ContactManagementEvent.DELETE_FAILED -> false
            ContactManagementEvent.LOAD_FAILED -> currentRoute == "contacts/edit/{editContactId}"
        }
        if (shouldClose) {
            // The pop is skipped if the state read here still reports isSubmitting.
            navController.returnToPreviousPage(contactUiState)
        }
        contactViewModel.consumeEvent()
    }

    // Enabled only while a child route is open, so on the empty route the back press is left to
    // other handlers.
    BackHandler(enabled = hasChildPage) {
        navController.returnToPreviousPage(contactUiState)
    }

    AdaptivePaneScaffold(
        adaptiveState = adaptiveState,
        secondaryPaneVisible = hasChildPage,
        primaryPane = {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) gives the home page all the height that the bottom bar does not use.
                Box(modifier = Modifier.weight(1f)) {
                    ContactsHomePage(
                        directory = directoryState,
                        onOrganizationClick = { navController.openRoute("contacts/organization") },
                        onSearch = { navController.openRoute("contacts/search") },
                        onAdd = { navController.openRoute("contacts/add") },
                        onContactClick = navController::openContact
                    )
                }
                primaryPaneBottomBar()
            }
        },
        secondaryPane = {
            NavHost(
                navController = navController,
                startDestination = "contacts/empty",
                modifier = Modifier.fillMaxSize()
            ) {
                // This is the start destination, and hasChildPage is false exactly while this
                // route is current.
                composable("contacts/empty") { ContactsEmptyPane() }
                composable("contacts/organization") {
                    ContactsOrganizationPage(
                        directory = directoryState,
                        organizationNode = directoryState.organizationRoot,
                        onBack = { navController.returnToPreviousPage(contactUiState) },
                        onSearch = { navController.openRoute("contacts/search") },
                        onAdd = { navController.openRoute("contacts/add") },
                        onDepartmentClick = navController::openDepartment,
                        onContactClick = navController::openContact
                    )
                }
                // If the argument is missing the id is an empty string, and when findDepartment
                // returns null for the id the empty pane is shown instead.
                composable(
                    "contacts/organization/department/{departmentId}",
                    arguments = listOf(
                        navArgument("departmentId") {
                            type = NavType.StringType
                        }
                    )
                ) { entry ->
                    val departmentId = entry.arguments?.getString("departmentId").orEmpty()
                    val department = directoryState.findDepartment(departmentId)
                    if (department == null) {
                        ContactsEmptyPane()
                    } else {
                        ContactsOrganizationPage(
                            directory = directoryState,
                            organizationNode = department,
                            onBack = { navController.returnToPreviousPage(contactUiState) },
                            onSearch = { navController.openRoute("contacts/search") },
                            onAdd = { navController.openRoute("contacts/add") },
                            onDepartmentClick = navController::openDepartment,
                            onContactClick = navController::openContact
                        )
                    }
                }
                composable("contacts/search") {
                    ContactsSearchPage(
                        contacts = directoryState.allContacts,
                        onBack = { navController.returnToPreviousPage(contactUiState) },
                        onContactClick = navController::openContact
                    )
                }
                // Confirming only calls the view model. The page closes later, when ADD_SUCCEEDED
                // arrives while this route is current.
                composable("contacts/add") {
                    ContactAddPage(
                        isSubmitting = contactUiState.isSubmitting,
                        onCancel = { navController.returnToPreviousPage(contactUiState) },
                        onConfirm = { name, email, remark ->
                            contactViewModel.addContact(name, email, remark)
                        }
                    )
                }
                // The argument is a Long here, unlike the String ids used for detail and
                // department. A missing argument falls back to 0L.
                composable(
                    "contacts/edit/{editContactId}",
                    arguments = listOf(
                        navArgument("editContactId") {
                            type = NavType.LongType
                        }
                    )
                ) { entry ->
                    val contactId = entry.arguments?.getLong("editContactId") ?: 0L
                    // Loads again whenever the route's id changes, not on every recomposition.
                    LaunchedEffect(contactId) {
                        contactViewModel.loadContact(contactId)
                    }
                    // takeIf stops an earlier loaded contact with a different id from filling the
                    // form. The loading pane shows until the ids match.
                    val currentContact = contactUiState.editingContact
                        ?.takeIf { it.id == contactId }
                    if (currentContact == null) {
                        ContactsLoadingPane()
                    } else {
                        ContactEditPage(
                            contact = currentContact,
                            isSubmitting = contactUiState.isSubmitting,
                            onCancel = { navController.returnToPreviousPage(contactUiState) },
                            onConfirm = { name, email, remark ->
                                contactViewModel.updateContact(contactId, name, email, remark)
                            }
                        )
                    }
                }
                // The detail page is keyed by the contact's String id, while edit and delete use
                // the nullable Long customContactId.
                composable(
                    "contacts/detail/{contactId}",
                    arguments = listOf(
                        navArgument("contactId") {
                            type = NavType.StringType
                        }
                    )
                ) { entry ->
                    val contactId = entry.arguments?.getString("contactId").orEmpty()
                    val contact = directoryState.findContact(contactId)
                    if (contact == null) {
                        ContactsEmptyPane()
                    } else {
                        // Editing and deleting are offered only for contacts that have a
                        // customContactId. Both callbacks also do nothing when it is null.
                        ContactDetailPage(
                            contact = contact,
                            canManage = contact.customContactId != null,
                            onBack = { navController.returnToPreviousPage(contactUiState) },
                            onEdit = { navController.openContactEdit(contact) },
                            onDeleteConfirmed = {
                                contact.customContactId?.let(contactViewModel::deleteContact)
                            },
                            onWriteMail = {
                                context.startActivity(
                                    MailSendActivity.createComposeIntent(context, contact.displayEmail())
                                )
                            },
                            onViewMails = {
                                context.startActivity(
                                    Intent(context, MailSearchActivity::class.java)
                                        .putExtra("extra_initial_query", contact.displayEmail())
                                        .putExtra("extra_participant_only", true)
                                )
                            }
                        )
                    }
                }
            }
        }
    )
}

/**
 * launchSingleTop stops a second tap, for example on search, from stacking another copy of a route
 * that is already on top.
 */
private fun NavHostController.openRoute(route: String) {
    navigate(route) {
        launchSingleTop = true
    }
}

/**
 * While a submit is in flight every back, cancel and close path is ignored, so a form cannot close
 * before its result event arrives.
 */
internal fun NavHostController.returnToPreviousPage(
    contactUiState: ContactManagementUiState
) {
    if (!contactUiState.isSubmitting) {
        popBackStack()
    }
}

/**
 * The detail route is built from the String id, so directory contacts without a customContactId
 * can still be opened.
 */
internal fun NavHostController.openContact(contact: ContactUiModel) {
    openRoute(ContactsRoute.detail(contact.id))
}

/**
 * Contacts without a customContactId do nothing here.
 */
private fun NavHostController.openContactEdit(contact: ContactUiModel) {
    contact.customContactId?.let { customContactId ->
        openRoute(ContactsRoute.edit(customContactId))
    }
}

/**
 * Unlike openRoute, this does not set launchSingleTop. Each drill-down therefore pushes its own
 * entry even though the route pattern is the same, and back returns to the parent department.
 */
internal fun NavHostController.openDepartment(department: ContactDepartmentUiModel) {
    navigate(ContactsRoute.department(department.id))
}

/**
 * Plain background used for the start route and for department or contact ids that cannot be
 * resolved.
 */
@Composable
private fun ContactsEmptyPane() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7))
    )
}

/**
 * Shown by the edit route until the view model's editingContact has the requested id.
 */
@Composable
private fun ContactsLoadingPane() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = colorResource(R.color.c_2563eb),
            strokeWidth = 2.dp
        )
    }
}
