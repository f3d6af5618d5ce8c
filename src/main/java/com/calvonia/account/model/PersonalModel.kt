/*
 * Wraps one Account record of profile fields: avatar URLs, id, introduction, nickname, sex code
 * and telephone.
 */
package com.calvonia.account.model

data class PersonalModel(
        val account: Account
) {
    data class Account(
            val avatar_url: String,
            val id: Int,
            val introduction: String,
            val nickname: String,
            val sex: Int,
            val small_avatar_url: String,
            val telephone: String
    )
}
