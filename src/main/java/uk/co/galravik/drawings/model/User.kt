/*
 * Gson maps the company_id and remember_token JSON keys to the camelCase properties.
 */
package uk.co.galravik.drawings.model

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int = 0,
    val name: String = "",
    val email: String = "",
    val role: String = "engineer",
    @SerializedName("company_id") val companyId: Int = 0,
    @SerializedName("remember_token") val rememberToken: String? = null
) {
    /**
     * Exact, case-sensitive match, so the default "engineer" gives false.
     */
    fun isPmOrSupervisor(): Boolean = role == "pm" || role == "supervisor"
}
