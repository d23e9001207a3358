package com.minevel.aiqua.api.push

/**
 * Instances are normally produced by Builder.build, which copies the builder's current values.
 */
data class PushServiceParams(
    val enableFcm: Boolean,
    val fcmSenderId: String){

    ///////////////////////// the builder class for PushServiceParams
    class Builder {

        /**
         * FCM stays disabled unless enableFcm is called before build.
         */
        private var enableFcm: Boolean = false
        private var fcmSenderId: String = ""

        /**
         * Set if enabling fcm
         *
         * @param senderId set the value of fcm sender id
         */
        fun enableFcm(senderId: String) = apply{
            // Calling enableFcm again replaces the sender id, so the last call wins.
            this.enableFcm = true
            this.fcmSenderId = senderId
        }

        /**
         * @return an immutable PushServiceParams instance
         */
        fun build() : PushServiceParams{
            return PushServiceParams(
                enableFcm,
                fcmSenderId)
        }
    }
}
