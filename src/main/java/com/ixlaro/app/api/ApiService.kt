/*
 * Maps each server action to a suspend function that builds a parameter map, calls ApiClient's
 * getAsync, postAsync or postMultipartAsync with the action name and (outside the public calls)
 * the session token, then turns the JSON reply into model objects through their from factories or
 * returns the server's "message" string. The token is read from SessionStore on every call. login
 * hands its token back to the caller instead of storing it, so the caller has to put it in the
 * session before the authenticated calls can use it. A missing list array gives an empty list, and
 * admin mutations read their message from a nested "result" object.
 */
package com.ixlaro.app.api

import com.ixlaro.app.data.SessionStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed wrappers over the REST API.
 * ApiService reads the auth token from SessionStore directly.
 */
object ApiService {
    /**
     * A getter, not a stored value: SessionStore.get() runs on every access, so a session replaced
     * after login or logout is seen by the next request.
     */
    private val session get() = SessionStore.get()
    /**
     * Also re-evaluated on each use, so every request carries the token of the current session
     * rather than one captured when the object was created.
     */
    private val token get() = session.token

    // ── Public ─────────────────────────────────────────────────────────────
    suspend fun siteInfo() = SiteInfo.from(ApiClient.getAsync("site_info", null))

    /**
     * Returns the token and the parsed user as a pair without saving either; callers decide where
     * to keep the token.
     */
    suspend fun login(email: String, password: String): Pair<String, UserInfo> {
        // Sent without a token (null) because there is no session yet.
        val o = ApiClient.postAsync("login", null, mapOf("email" to email, "password" to password))
        // getString and getJSONObject throw a JSONException when "token" or "user" is absent, so a
        // reply without them surfaces as an error, not as an empty login.
        return o.getString("token") to UserInfo.from(o.getJSONObject("user"))
    }

    /**
     * Registration does not log the user in; only the server's message comes back, and a separate
     * login is still needed to obtain a token.
     */
    suspend fun register(
        name: String, email: String, password: String, phone: String,
        country: String, city: String, unitSystem: String, language: String,
        terms: Boolean
    ): String {
        val o = ApiClient.postAsync("register", null, mapOf(
            "name" to name, "email" to email, "password" to password,
            "phone" to phone, "country" to country, "city" to city,
            "unit_system" to unitSystem, "language" to language, "terms" to terms
        ))
        // optString yields an empty string when the reply has no "message", so callers cannot tell
        // a blank message from a missing one.
        return o.optString("message")
    }

    // Public country/city catalog (no auth).
    suspend fun countries(): List<CountryRef> {
        val o = ApiClient.getAsync("countries", null)
        // A reply without a "countries" array returns an empty list instead of throwing.
        val a = o.optJSONArray("countries") ?: return emptyList()
        // Each element must be a JSON object; getJSONObject throws on any other element type.
        return List(a.length()) { CountryRef.from(a.getJSONObject(it)) }
    }

    suspend fun cities(cc: String, q: String = ""): List<String> {
        // q defaults to an empty string and is still sent, unlike adminUsers, which drops a blank
        // query from the map.
        val o = ApiClient.getAsync("cities", null, mapOf("cc" to cc, "q" to q))
        val a = o.optJSONArray("cities") ?: return emptyList()
        // Elements are read with optString, so a non-string entry becomes its string form or an
        // empty string rather than failing the whole list.
        return List(a.length()) { a.optString(it) }
    }

    // ── Account ────────────────────────────────────────────────────────────
    suspend fun me() = UserInfo.from(ApiClient.getAsync("me", token))
    /**
     * Returns the raw reply object rather than a message; local session state is not cleared here.
     */
    suspend fun logout() = ApiClient.postAsync("logout", token, emptyMap())

    /**
     * Returns the raw JSON reply of update_profile; unitSystem and language go out under the
     * snake_case keys unit_system and language.
     */
    suspend fun updateProfile(
        name: String, email: String, phone: String,
        country: String, city: String, unitSystem: String, language: String
    ) = ApiClient.postAsync("update_profile", token, mapOf(
        "name" to name, "email" to email, "phone" to phone,
        "country" to country, "city" to city,
        "unit_system" to unitSystem, "language" to language
    ))

    suspend fun changePassword(current: String, newPassword: String): String {
        // Both the current and the new password go in one request, so the server checks the old
        // one before the change.
        val o = ApiClient.postAsync("change_password", token,
            mapOf("current_password" to current, "new_password" to newPassword))
        return o.optString("message")
    }

    // ── Dashboard ──────────────────────────────────────────────────────────
    suspend fun dashboard() = DashboardData.from(ApiClient.getAsync("dashboard", token))

    // ── Vehicles ───────────────────────────────────────────────────────────
    suspend fun getVehicles(): List<Vehicle> {
        val o = ApiClient.getAsync("get_vehicles", token)
        // When "vehicles" is missing or not an array, optJSONArray gives null and the elvis branch
        // returns an empty list.
        return o.optJSONArray("vehicles")?.let { a -> List(a.length()) { Vehicle.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    suspend fun vehicleMakes(type: String? = null): List<String> {
        // The "type" key is left out of the map entirely when type is null, rather than sent
        // empty.
        val o = ApiClient.getAsync(
            "vehicle_makes", token,
            if (type != null) mapOf("type" to type) else emptyMap()
        )
        return o.optJSONArray("makes")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
    }

    suspend fun vehicleModels(make: String, type: String? = null): List<VehicleModelRef> {
        // make is always sent; type is added only when non-null, e.g. ("Ford", null) sends just
        // make=Ford.
        val o = ApiClient.getAsync(
            "vehicle_models", token,
            if (type != null) mapOf("make" to make, "type" to type) else mapOf("make" to make)
        )
        return o.optJSONArray("models")?.let { a -> List(a.length()) { VehicleModelRef.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    suspend fun vehicleEngines(make: String, model: String): List<VehicleEngineRef> {
        // Narrows engines by both make and model, so it depends on values previously chosen from
        // vehicleMakes and vehicleModels.
        val o = ApiClient.getAsync("vehicle_engines", token, mapOf("make" to make, "model" to model))
        return o.optJSONArray("engines")?.let { a -> List(a.length()) { VehicleEngineRef.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    /**
     * vehicle_id is passed as an Int in the query map; ApiClient handles its conversion.
     */
    suspend fun getVehicleDetail(vehicleId: Int) =
        VehicleDetailData.from(ApiClient.getAsync("get_vehicle_detail", token, mapOf("vehicle_id" to vehicleId)))

    suspend fun addVehicle(
        make: String, model: String, year: Int, engine: String, mileage: Double,
        type: String = "car", extra: Map<String, Any?> = emptyMap()
    ): String {
        // Map plus puts the right-hand entries last and they win on duplicate keys, so extra can
        // override the fixed fields: extra = mapOf("type" to "truck") sends type=truck even though
        // the parameter defaults to "car".
        val o = ApiClient.postAsync("add_vehicle", token, mapOf(
            "make" to make, "model" to model, "year" to year,
            "engine" to engine, "mileage" to mileage, "type" to type
        ) + extra)
        return o.optString("message")
    }

    suspend fun updateVehicle(
        id: Int, make: String, model: String, year: Int, engine: String, mileage: Double,
        type: String = "car", extra: Map<String, Any?> = emptyMap()
    ): String {
        // Same merge rule as addVehicle: an extra entry named "id" or "mileage" would replace the
        // explicit argument.
        val o = ApiClient.postAsync("update_vehicle", token, mapOf(
            "id" to id, "make" to make, "model" to model, "year" to year,
            "engine" to engine, "mileage" to mileage, "type" to type
        ) + extra)
        return o.optString("message")
    }

    /**
     * Only the vehicle id is needed; the reply's message is returned, or an empty string when it
     * is absent.
     */
    suspend fun deleteVehicle(id: Int): String =
        ApiClient.postAsync("delete_vehicle", token, mapOf("id" to id)).optString("message")

    suspend fun getVehiclePhotos(vehicleId: Int): List<VehiclePhoto> {
        // Unlike the other list reads, this one filters by vehicle through vehicle_id.
        val o = ApiClient.getAsync("get_vehicle_photos", token, mapOf("vehicle_id" to vehicleId))
        return o.optJSONArray("photos")
            ?.let { a -> List(a.length()) { VehiclePhoto.from(a.getJSONObject(it)) } } ?: emptyList()
    }

    // Multipart upload to `add_vehicle_photo` (file field "photo", extra field
    // vehicle_id). Returns the server message.
    suspend fun addVehiclePhoto(vehicleId: Int, fileName: String, bytes: ByteArray, mimeType: String): String {
        // Multipart fields are plain strings, which is why vehicleId is converted with toString
        // here while JSON posts pass Ints.
        val o = ApiClient.postMultipartAsync(
            "add_vehicle_photo",
            token,
            mapOf("vehicle_id" to vehicleId.toString()),
            "photo",
            fileName,
            bytes,
            mimeType.ifBlank { "image/jpeg" },
        )
        return o.optString("message")
    }

    /**
     * Both the photo id and its vehicle id are sent, the pairing that every per-vehicle delete
     * below also uses.
     */
    suspend fun deleteVehiclePhoto(id: Int, vehicleId: Int): String =
        ApiClient.postAsync("delete_vehicle_photo", token, mapOf("id" to id, "vehicle_id" to vehicleId))
            .optString("message")

    // ── Maintenance ────────────────────────────────────────────────────────
    suspend fun addMaintenance(
        vehicleId: Int, serviceType: String, date: String,
        mileage: Double?, nextMileage: Double?, nextDate: String, cost: Double?, notes: String,
        hours: Double? = null
    ): String {
        // Nullable numbers (mileage, nextMileage, cost, hours) are put in the map even when null;
        // how nulls are encoded is left to ApiClient.
        val o = ApiClient.postAsync("add_maintenance", token, mapOf(
            "vehicle_id" to vehicleId, "service_type" to serviceType, "date" to date,
            "mileage" to mileage, "next_mileage" to nextMileage, "next_date" to nextDate,
            "cost" to cost, "notes" to notes, "hours" to hours
        ))
        return o.optString("message")
    }

    suspend fun deleteMaintenance(id: Int, vehicleId: Int): String =
        ApiClient.postAsync("delete_maintenance", token, mapOf("id" to id, "vehicle_id" to vehicleId))
            .optString("message")

    // ── Fuel ───────────────────────────────────────────────────────────────
    suspend fun addFuelLog(
        vehicleId: Int, date: String, mileage: Double, liters: Double,
        pricePerLiter: Double, fullTank: Boolean = false
    ): String {
        // fullTank defaults to false and is sent as a Boolean under full_tank alongside the
        // per-litre price.
        val o = ApiClient.postAsync("add_fuel_log", token, mapOf(
            "vehicle_id" to vehicleId, "date" to date, "mileage" to mileage,
            "liters" to liters, "price_per_liter" to pricePerLiter, "full_tank" to fullTank
        ))
        return o.optString("message")
    }

    suspend fun recentFuelVehicles(limit: Int = 50): List<Vehicle> {
        // limit defaults to 50 and is always sent.
        val o = ApiClient.getAsync("get_recent_fuel_vehicles", token, mapOf("limit" to limit))
        // Parsed with the same Vehicle.from as getVehicles, so both calls yield the same model
        // type.
        return o.optJSONArray("vehicles")?.let { a -> List(a.length()) { Vehicle.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    suspend fun deleteFuelLog(id: Int, vehicleId: Int): String =
        ApiClient.postAsync("delete_fuel_log", token, mapOf("id" to id, "vehicle_id" to vehicleId))
            .optString("message")

    // ── Documents ──────────────────────────────────────────────────────────
    suspend fun addDocument(
        vehicleId: Int, documentType: String, title: String,
        startDate: String, endDate: String, notes: String
    ): String {
        // Dates go out as the caller's strings unchanged; no format is checked or converted here.
        val o = ApiClient.postAsync("add_document", token, mapOf(
            "vehicle_id" to vehicleId, "document_type" to documentType, "title" to title,
            "start_date" to startDate, "end_date" to endDate, "notes" to notes
        ))
        return o.optString("message")
    }

    suspend fun deleteDocument(id: Int, vehicleId: Int): String =
        ApiClient.postAsync("delete_document", token, mapOf("id" to id, "vehicle_id" to vehicleId))
            .optString("message")

    // ── Utilities ──────────────────────────────────────────────────────────
    suspend fun addUtility(
        vehicleId: Int, utilityType: String, name: String, expiryDate: String, notes: String
    ): String {
        // expiryDate is a free-form string passed straight through, like the document dates.
        val o = ApiClient.postAsync("add_utility", token, mapOf(
            "vehicle_id" to vehicleId, "utility_type" to utilityType, "name" to name,
            "expiry_date" to expiryDate, "notes" to notes
        ))
        return o.optString("message")
    }

    suspend fun deleteUtility(id: Int, vehicleId: Int): String =
        ApiClient.postAsync("delete_utility", token, mapOf("id" to id, "vehicle_id" to vehicleId))
            .optString("message")

    // ── Marketplace ────────────────────────────────────────────────────────
    suspend fun getListings(mine: Boolean = false): List<Listing> {
        // The Boolean is encoded as "1" or "0" rather than true/false, e.g. mine = true sends
        // mine=1.
        val o = ApiClient.getAsync("get_listings", token, mapOf("mine" to if (mine) "1" else "0"))
        return o.optJSONArray("listings")?.let { a -> List(a.length()) { Listing.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    suspend fun addListing(title: String, description: String, price: Double?, vehicleId: Int?): String {
        // price and vehicleId may be null, letting a listing exist without a price or a linked
        // vehicle.
        val o = ApiClient.postAsync("add_listing", token, mapOf(
            "title" to title, "description" to description, "price" to price, "vehicle_id" to vehicleId
        ))
        return o.optString("message")
    }

    suspend fun deleteListing(id: Int): String =
        ApiClient.postAsync("delete_listing", token, mapOf("id" to id)).optString("message")

    /**
     * status is forwarded as given; the allowed values are not checked here.
     */
    suspend fun setListingStatus(id: Int, status: String): String =
        ApiClient.postAsync("set_listing_status", token, mapOf("id" to id, "status" to status))
            .optString("message")

    // ── Businesses + Promotions ────────────────────────────────────────────
    suspend fun getBusinesses(): List<Business> {
        val o = ApiClient.getAsync("get_businesses", token)
        // Businesses and promotions are fetched by separate calls here, unlike adminBusinesses,
        // which gets both in one reply.
        return o.optJSONArray("businesses")?.let { a -> List(a.length()) { Business.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    suspend fun addBusiness(
        businessType: String, name: String, description: String,
        address: String, phone: String, email: String, website: String
    ): String {
        // All seven fields are always sent, with empty strings standing for absent optional
        // values.
        val o = ApiClient.postAsync("add_business", token, mapOf(
            "business_type" to businessType, "name" to name, "description" to description,
            "address" to address, "phone" to phone, "email" to email, "website" to website
        ))
        return o.optString("message")
    }

    suspend fun getPromotions(): List<Promotion> {
        val o = ApiClient.getAsync("get_promotions", token)
        return o.optJSONArray("promotions")?.let { a -> List(a.length()) { Promotion.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    // ── Notifications ──────────────────────────────────────────────────────
    suspend fun getNotifications(limit: Int = 20): Pair<List<AppNotification>, Int> {
        // Returns the list together with an unread count taken from the same reply, so both
        // reflect one server snapshot.
        val o = ApiClient.getAsync("get_notifications", token, mapOf("limit" to limit))
        val list = o.optJSONArray("notifications")
            ?.let { a -> List(a.length()) { AppNotification.from(a.getJSONObject(it)) } } ?: emptyList()
        // The count is read through int on the reply object.
        return list to o.int("unread")
    }

    /**
     * Returns the raw reply; any change to the unread count has to be fetched again with
     * getNotifications.
     */
    suspend fun markNotificationRead(id: Int) =
        ApiClient.postAsync("mark_notification_read", token, mapOf("id" to id))

    suspend fun markAllNotificationsRead() =
        ApiClient.postAsync("mark_all_notifications_read", token, emptyMap())

    // ── Admin ──────────────────────────────────────────────────────────────
    suspend fun adminUsers(q: String = ""): List<AdminUser> {
        // A blank q such as "" or "  " sends no parameters at all; otherwise q is sent as given.
        val o = ApiClient.getAsync("admin_users", token, if (q.isBlank()) emptyMap() else mapOf("q" to q))
        return o.optJSONArray("users")?.let { a -> List(a.length()) { AdminUser.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    /**
     * Admin mutations take their message from a nested "result" object rather than from the top
     * level as user mutations do; a reply without that object gives an empty message.
     */
    suspend fun adminSetAdmin(userId: Int, makeAdmin: Boolean): String =
        ApiClient.postAsync("admin_set_admin", token, mapOf("user_id" to userId, "make_admin" to if (makeAdmin) "1" else "0"))
            .optJSONObject("result")?.optString("message").orEmpty()

    suspend fun adminDeleteUser(userId: Int): String =
        ApiClient.postAsync("admin_delete_user", token, mapOf("user_id" to userId))
            .optJSONObject("result")?.optString("message").orEmpty()

    /**
     * Parsed into AdminVehicle, not Vehicle, so admin screens and user screens use separate
     * models.
     */
    suspend fun adminVehicles(): List<AdminVehicle> {
        val o = ApiClient.getAsync("admin_vehicles", token)
        return o.optJSONArray("vehicles")?.let { a -> List(a.length()) { AdminVehicle.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    suspend fun adminDeleteVehicle(vehicleId: Int): String =
        ApiClient.postAsync("admin_delete_vehicle", token, mapOf("vehicle_id" to vehicleId))
            .optJSONObject("result")?.optString("message").orEmpty()

    suspend fun adminListings(): List<AdminListing> {
        val o = ApiClient.getAsync("admin_listings", token)
        return o.optJSONArray("listings")?.let { a -> List(a.length()) { AdminListing.from(a.getJSONObject(it)) } }
            ?: emptyList()
    }

    /**
     * Sends listing_id under a different key than the user-side setListingStatus, which sends id.
     */
    suspend fun adminSetListingStatus(listingId: Int, status: String): String =
        ApiClient.postAsync("admin_set_listing_status", token, mapOf("listing_id" to listingId, "status" to status))
            .optJSONObject("result")?.optString("message").orEmpty()

    suspend fun adminDeleteListing(listingId: Int): String =
        ApiClient.postAsync("admin_delete_listing", token, mapOf("listing_id" to listingId))
            .optJSONObject("result")?.optString("message").orEmpty()

    /**
     * One request fills both lists; each array falls back to an empty list on its own, so a reply
     * with only businesses still returns an empty promotions list.
     */
    suspend fun adminBusinesses(): Pair<List<AdminBusiness>, List<AdminPromotion>> {
        val o = ApiClient.getAsync("admin_businesses", token)
        val businesses = o.optJSONArray("businesses")?.let { a -> List(a.length()) { AdminBusiness.from(a.getJSONObject(it)) } } ?: emptyList()
        val promos = o.optJSONArray("promotions")?.let { a -> List(a.length()) { AdminPromotion.from(a.getJSONObject(it)) } } ?: emptyList()
        return businesses to promos
    }

    /**
     * verified becomes "1" or "0" under is_verified.
     */
    suspend fun adminSetBusinessVerified(businessId: Int, verified: Boolean): String =
        ApiClient.postAsync("admin_set_business_verified", token, mapOf("business_id" to businessId, "is_verified" to if (verified) "1" else "0"))
            .optJSONObject("result")?.optString("message").orEmpty()

    suspend fun adminDeleteBusiness(businessId: Int): String =
        ApiClient.postAsync("admin_delete_business", token, mapOf("business_id" to businessId))
            .optJSONObject("result")?.optString("message").orEmpty()

    /**
     * A promotion is created from a business name string, not a business id.
     */
    suspend fun adminAddPromotion(businessName: String, description: String, contactInfo: String): String =
        ApiClient.postAsync("admin_add_promotion", token, mapOf("business_name" to businessName, "description" to description, "contact_info" to contactInfo))
            .optJSONObject("result")?.optString("message").orEmpty()

    /**
     * Like the other admin deletes, the returned text is read from result.message.
     */
    suspend fun adminDeletePromotion(promotionId: Int): String =
        ApiClient.postAsync("admin_delete_promotion", token, mapOf("promotion_id" to promotionId))
            .optJSONObject("result")?.optString("message").orEmpty()
}
