/*
 * Holds the app-wide UI state for a Compose front end: auth status, a screen back stack, the
 * selected tab, one-shot flags that open forms or overlays, server feature toggles, and country
 * and city lists. At startup, init picks Login or Main from the saved token and re-checks that
 * token in the background. Login, register and logout each reset the back stack together with the
 * auth state, so the visible screen follows the session. Network calls run in viewModelScope and
 * mostly swallow failures, which leaves the defaults or the previous values in place. Register
 * chains into login and runs its extra setup inside login's callback.
 */
package com.ixlaro.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaro.app.api.ApiException
import com.ixlaro.app.api.ApiService
import com.ixlaro.app.api.CountryRef
import com.ixlaro.app.api.UserInfo
import com.ixlaro.app.data.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Shared session store: whether it holds a token decides the first screen, and its cached
     * profile fields back the offline fallback in refreshSession.
     */
    val session = SessionStore.get()

    /**
     * Stays Loading while a saved token is being re-checked; only init, refreshSession, login and
     * logout move it.
     */
    private val _auth = MutableStateFlow<AuthState>(AuthState.Loading)
    val auth: StateFlow<AuthState> = _auth

    /** Screen stack; starts at Main with a saved token, otherwise at Login. */
    val backStack = mutableStateListOf<Screen>()

    /**
     * Kept apart from backStack, so switching tabs never pushes or pops screens.
     */
    var currentTab by mutableStateOf(AppTab.Home)
        private set

    /**
     * Unread notification count, written only by refreshUnread.
     */
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread

    /**
     * Null means no message; showToast overwrites any message not yet cleared.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    /**
     * Cleared at the start of login and register, then set from an ApiException message or to
     * "Network error".
     */
    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError

    /** Set after a self-service signup or by requestAddVehicle; read and cleared
     *  once to open the Add-vehicle form in the Garage. */
    var pendingAddVehicle by mutableStateOf(false)
        private set

    /**
     * Overlay visibility flags, toggled only by their open and dismiss pairs below.
     */
    var showQuickFuel by mutableStateOf(false)
        private set

    var showService by mutableStateOf(false)
        private set
    // Self-service marketplace on/off (from site-info).
    // True by default so a failed fetch never HIDES it; only an
    // explicit "false" from the server turns it off. Re-fetched on login.
    var marketplaceEnabled by mutableStateOf(true)
        private set
    // Promotions section on Home on/off (from site-info).
    // Defaulted true, same safe-default reasoning as marketplaceEnabled above —
    // only an explicit "false" from the server hides it. Re-fetched on login.
    var promotionsEnabled by mutableStateOf(true)
        private set
    // Whether businesses are shown at all (from site-info). Defaults true,
    // same safe-default reasoning as above.
    var businessesEnabled by mutableStateOf(true)
        private set

    /** When non-null, the next-opened vehicle detail auto-opens this quick-add
     *  form — consumed after it opens, so re-entering normally doesn't re-trigger. */
    var pendingDetailAdd: String? by mutableStateOf(null)
        private set

    /** Master country list — fetched once via loadCountries. */
    private val _countries = MutableStateFlow<List<CountryRef>>(emptyList())
    val countries: StateFlow<List<CountryRef>> = _countries

    /** Cities for the currently-selected country; citiesLoading is true while
     *  they are being fetched. */
    private val _cities = MutableStateFlow<List<String>>(emptyList())
    val cities: StateFlow<List<String>> = _cities
    private val _citiesLoading = MutableStateFlow(false)
    val citiesLoading: StateFlow<Boolean> = _citiesLoading
    /** The cities fetch in flight; a newer loadCities cancels it. */
    private var citiesJob: Job? = null

    /** Language code to switch the app to, emitted after a signup whose chosen
     *  language differs from the one saved before; null when no change is
     *  pending. Cleared via clearLocaleChange. */
    private val _localeChange = MutableStateFlow<String?>(null)
    val localeChange: StateFlow<String?> = _localeChange

    fun consumePendingAddVehicle() { pendingAddVehicle = false }

    fun openQuickFuel() { showQuickFuel = true }
    fun dismissQuickFuel() { showQuickFuel = false }

    fun openService() { showService = true }
    fun dismissService() { showService = false }

    /** Re-fetch the site-info so the feature toggles are current. */
    fun loadFeatureFlags() {
        // All three flags are assigned only after siteInfo succeeds, so a failure changes none of
        // them. Because this runs in init and again after each login, two fetches can overlap, and
        // the last one to finish wins.
        viewModelScope.launch {
            try {
                val info = ApiService.siteInfo()
                marketplaceEnabled = info.marketplaceEnabled
                promotionsEnabled = info.promotionsEnabled
                businessesEnabled = info.businessesEnabled
            } catch (_: Exception) {
            }
        }
    }

    /** Go to the Garage and open the Add-vehicle form. */
    fun requestAddVehicle() {
        // Reduces the stack to Main alone, dropping any detail or admin screens, so the Garage tab
        // is what shows.
        backStack.clear(); backStack.add(Screen.Main); currentTab = AppTab.Garage
        pendingAddVehicle = true
    }

    /** Open a vehicle's detail and auto-open one of its quick-add forms once there. */
    fun openVehicleWithAdd(vehicleId: Int, add: String) {
        // Set before the detail screen is pushed so the screen can see it when it first composes.
        pendingDetailAdd = add
        openVehicle(vehicleId)
    }
    /**
     * Returns the pending form and nulls it in one step; a second call returns null.
     */
    fun consumePendingDetailAdd(): String? = pendingDetailAdd.also { pendingDetailAdd = null }

    /** Fetch the country master list (once). Safe to call repeatedly. */
    fun loadCountries() {
        // Skips the fetch only once a non-empty list has arrived. Calls made before the first
        // fetch finishes each start their own fetch, and an empty reply is never treated as
        // cached.
        if (_countries.value.isNotEmpty()) return
        viewModelScope.launch {
            try {
                _countries.value = ApiService.countries()
            } catch (_: Exception) {
            }
        }
    }

    /** Fetch the cities belonging to [countryCode] for the City picker. Marks
     *  loading immediately, and clears the list on a blank code or a failed fetch. */
    fun loadCities(countryCode: String) {
        // A reply for an earlier country must not land after this one.
        citiesJob?.cancel()
        // Empty or whitespace codes clear the list without a request.
        if (countryCode.isBlank()) {
            _cities.value = emptyList()
            _citiesLoading.value = false
            return
        }
        // Set before the launch so the picker shows loading right away.
        _citiesLoading.value = true
        citiesJob = viewModelScope.launch {
            try {
                _cities.value = ApiService.cities(countryCode)
            } catch (_: Exception) {
                ensureActive()
                // Clear rather than keep a stale list from another country.
                _cities.value = emptyList()
            } finally {
                // Runs on success and on failure, so loading never stays stuck at true after a
                // fetch; a cancelled fetch leaves it to the newer one.
                if (isActive) _citiesLoading.value = false
            }
        }
    }

    /** Acknowledge the one-shot locale change so it isn't re-applied on a later
     *  emission. */
    fun clearLocaleChange() { _localeChange.value = null }

    /**
     * The stack always starts with exactly one screen. With a token, Main shows at once while auth
     * stays Loading until refreshSession answers.
     */
    init {
        // Fetch the site-info flags (marketplace etc.) once at startup.
        loadFeatureFlags()
        if (session.token != null) {
            backStack.add(Screen.Main)
            refreshSession()
        } else {
            backStack.add(Screen.Login)
            _auth.value = AuthState.LoggedOut
        }
    }

    /** Re-verify the saved token and load the profile. If the server rejects the
     *  token, we treat the session as dead (clear + send to Login). On any other
     *  failure we stay "logged in" via the cached profile. */
    fun refreshSession() {
        viewModelScope.launch {
            try {
                // Success replaces the auth state with the fresh profile from the server.
                val u = ApiService.me()
                _auth.value = AuthState.LoggedIn(u)
            } catch (e: Exception) {
                // Only an auth rejection ends the session; any other failure, a network error
                // included, falls through to the cached profile below.
                if ((e as? ApiException)?.isAuthError == true) {
                    // The token is genuinely dead. Log out for real.
                    session.clear()
                    _auth.value = AuthState.LoggedOut
                    backStack.clear(); backStack.add(Screen.Login)
                } else {
                    // Keep the user logged in with the cached profile; verify again
                    // on next open.
                    _auth.value = AuthState.LoggedIn(
                        UserInfo(
                            session.userId, session.userName, session.userEmail,
                            session.userPhone, session.userCountry, session.userCity,
                            session.isAdmin, session.unitSystem, session.language
                        )
                    )
                }
            }
        }
    }

    /**
     * onDone is called on every outcome, after the state changes, so a caller can stop its
     * progress indicator.
     */
    fun login(email: String, password: String, onDone: () -> Unit) {
        _authError.value = null
        viewModelScope.launch {
            try {
                val u = ApiService.login(email, password)
                // Stores the token (u.first) with the user as JSON; isAdmin is stored as 1 or 0.
                session.saveLogin(
                    u.first,
                    JSONObject().apply {
                        val user = u.second
                        put("id", user.id); put("name", user.name); put("email", user.email)
                        put("phone", user.phone); put("country", user.country); put("city", user.city)
                        put("is_admin", if (user.isAdmin) 1 else 0)
                        put("unit_system", user.unitSystem); put("language", user.language)
                    }
                )
                _auth.value = AuthState.LoggedIn(u.second)
                // Stack reset, tab set to Home, then the flags are re-fetched for the new user.
                backStack.clear(); backStack.add(Screen.Main)
                currentTab = AppTab.Home
                loadFeatureFlags()   // refresh the feature flags after login
                onDone()
            } catch (e: ApiException) {
                // Server errors show their own message; any other exception becomes "Network
                // error".
                _authError.value = e.message; onDone()
            } catch (e: Exception) {
                _authError.value = "Network error"; onDone()
            }
        }
    }

    fun register(
        name: String, email: String, password: String, phone: String, country: String,
        city: String, unitSystem: String, language: String, onDone: () -> Unit
    ) {
        _authError.value = null
        // Capture the language saved before login() re-saves the session, so a
        // locale change is only emitted when the signup language really differs.
        val languageBefore = session.language
        viewModelScope.launch {
            try {
                ApiService.register(name, email, password, phone, country, city, unitSystem, language, true)
                // Log in and land the driver straight in the Add-vehicle tab to
                // finish setup.
                login(email, password) {
                    if (_auth.value is AuthState.LoggedIn) {
                        currentTab = AppTab.Garage
                        pendingAddVehicle = true
                        // Only switch locale when the chosen language differs from
                        // the one this device had before signup.
                        if (language != languageBefore) _localeChange.value = language
                    }
                    onDone()
                }
            } catch (e: ApiException) {
                _authError.value = e.message; onDone()
            } catch (e: Exception) {
                _authError.value = "Network error"; onDone()
            }
        }
    }

    /**
     * Any error from the server logout is ignored, and the local session is always cleared
     * afterwards. The clear comes after the call, so the request can still use the token.
     */
    fun logout() {
        viewModelScope.launch {
            try { ApiService.logout() } catch (_: Throwable) {}
            session.clear()
            _auth.value = AuthState.LoggedOut
            backStack.clear(); backStack.add(Screen.Login)
            currentTab = AppTab.Home
        }
    }

    /**
     * Reloads the user after a profile save, into the auth state and into the session's profile
     * fields, so the language MainActivity applies on its next creation is the one just saved.
     * Suspends until both are written; a failure leaves them as they were.
     */
    suspend fun refreshUser() {
        try {
            val u = ApiService.me()
            session.saveProfile(
                JSONObject().apply {
                    put("name", u.name); put("email", u.email); put("phone", u.phone)
                    put("country", u.country); put("city", u.city)
                    put("unit_system", u.unitSystem); put("language", u.language)
                }
            )
            _auth.value = AuthState.LoggedIn(u)
        } catch (_: Exception) {
        }
    }

    fun refreshUnread() {
        viewModelScope.launch {
            // The second element of the page-1 result is taken as the unread count; on failure the
            // old count stays.
            try { _unread.value = ApiService.getNotifications(1).second } catch (_: Throwable) {}
        }
    }

    fun clearToast() { _toast.value = null }
    fun showToast(message: String) { _toast.value = message }

    fun openVehicle(vehicleId: Int) {
        // Pushes onto the stack, so opening a vehicle twice stacks two detail screens.
        backStack.add(Screen.VehicleDetail(vehicleId))
    }

    fun openAdmin() { backStack.add(Screen.Admin) }

    fun openTab(tab: AppTab) { currentTab = tab }

    fun popBack() {
        // Always keeps at least one screen: a stack of 3 drops to 2, and a stack of 1 is left
        // unchanged.
        if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
        // With only one screen left, further back presses are left to Android.
    }

    /**
     * Lets the screen replace the error directly, or clear it by passing null.
     */
    fun onAuthErrorChanged(message: String?) { _authError.value = message }
}
