/*
 * Project record read through Gson, where JSON "company_id" fills companyId.
 */
package uk.co.galravik.drawings.model

import com.google.gson.annotations.SerializedName

data class Project(
    val id: Int = 0,
    val name: String = "",
    @SerializedName("company_id")
    val companyId: Int = 0
)
