/*
 * Page kinds reported by the host app: fixed singleton types plus CUSTOM, which carries a free
 * identifier. Strings convert to page types through fromString and back through toString.
 */
package com.minevel.aideal

sealed class PageType {
    object TOP : PageType()
    object SEARCH : PageType()
    object DETAIL_SEARCH : PageType()
    object CATEGORY : PageType()
    object ITEM_GROUP : PageType()
    object ITEM : PageType()
    object REGISTRATION_FORM : PageType()
    object REGISTRATION : PageType()
    object LOGIN : PageType()
    object MYPAGE : PageType()
    object CART : PageType()
    object CART_FORM : PageType()
    object CONVERSION : PageType()

    /**
     * Custom page type
     *
     * @param type Custom identifier
     */
    class CUSTOM(val type: String) : PageType()

    /**
     * Compares class first, then string form, so two CUSTOM("x") instances are equal, while
     * CUSTOM("cart") never equals CART.
     */
    override fun equals(other: Any?) =
        if (this === other) true
        else if (javaClass != other?.javaClass) false
        else toString() == other.toString()

    override fun hashCode() = toString().hashCode()

    override fun toString() = when (this) {
            is CUSTOM -> type
            else -> javaClass.simpleName.lowercase()
        }

    /**
     * fromString("cart") gives CART, but "Cart" becomes CUSTOM("Cart"); CUSTOM("cart") prints
     * "cart", which parses back to CART.
     */
    companion object {
        /**
         * Return PageType data object from string
         *
         * @param typeString string of Page type
         * @return [PageType]
         */
        fun fromString(typeString: String): PageType =
            PageType::class.sealedSubclasses.find { it.objectInstance?.toString() == typeString }
                ?.objectInstance ?: CUSTOM(typeString)
    }
}
