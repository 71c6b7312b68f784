/*
 * Holds the string ids of the plugin's advancements as constants, grouped in nested classes by
 * stage, plus a group of special ones. Each id is a path such as "stage1/send_letter" that
 * AdvancementTriggerService pairs with NAMESPACE to form the key it looks up. Each stage class has
 * a ROOT, its task ids and a MASTER. The trigger service's stage sets list only the task ids, and
 * AdvancementManager grants MASTER and the next stage's ROOT once all the tasks are done. Every id
 * must match an advancement loaded on the server, or a grant logs a warning and does nothing.
 */
package io.eldevan.mineCommunicationR.core.advancement;

/**
 * Central registry for all advancements in MineCommunicationR.
 * Organized by stages, with root, intermediate, and master advancements.
 */
public final class AdvancementRegistry {
    
    /**
     * Constants only, so there are no instances.
     */
    private AdvancementRegistry() {}
    
    // ================== Namespace ==================
    
    public static final String NAMESPACE = "minecommunication";
    
    /**
     * A top-level id with no stage folder. It is distinct from the stage ROOT ids.
     */
    public static final String ROOT = "root";
    
    // ================== Stage 1 (5 advancements) ==================
    
    public static final class Stage1 {
        private Stage1() {}
        
        public static final String ROOT = "stage1/root";
        public static final String FIRST_CHAT = "stage1/first_chat";
        public static final String TRAIN_MESSENGER = "stage1/train_messenger";
        public static final String BUILD_POST_OFFICE = "stage1/build_post_office";
        public static final String SEND_LETTER = "stage1/send_letter";
        public static final String GOAT_HORN_CALL = "stage1/goat_horn_call";
        /**
         * Granted once all five Stage1 task ids are done. A successful grant here also grants
         * Stage2.ROOT.
         */
        public static final String MASTER = "stage1/master";
    }
    
    // ================== Stage 2 (8 advancements) ==================
    
    public static final class Stage2 {
        private Stage2() {}
        
        /**
         * Granted as a result of Stage1.MASTER being newly granted, not through any Stage2 check.
         */
        public static final String ROOT = "stage2/root";
        public static final String BUILD_BEACON = "stage2/build_beacon";
        public static final String BEACON_NETWORK = "stage2/beacon_network";
        public static final String BUILD_TELEGRAPH = "stage2/build_telegraph";
        public static final String LAY_CABLE = "stage2/lay_cable";
        public static final String SEND_TELEGRAM = "stage2/send_telegram";
        public static final String BUILD_TELEPHONE = "stage2/build_telephone";
        public static final String MAKE_CALL = "stage2/make_call";
        public static final String BUILD_EXCHANGE = "stage2/build_exchange";
        /**
         * Requires all eight Stage2 task ids. A successful grant here also grants Stage3.ROOT.
         */
        public static final String MASTER = "stage2/master";
    }
    
    // ================== Stage 3: Radio & Fiber Communication (7 advancements) ==================
    
    public static final class Stage3 {
        private Stage3() {}
        
        public static final String ROOT = "stage3/root";
        public static final String BUILD_RADIO = "stage3/build_radio";
        public static final String TUNE_FREQUENCY = "stage3/tune_frequency";
        public static final String RADIO_BROADCAST = "stage3/radio_broadcast";
        public static final String BUILD_BROADCAST = "stage3/build_broadcast";
        public static final String AREA_BROADCAST = "stage3/area_broadcast";
        public static final String BUILD_FIBER = "stage3/build_fiber";
        public static final String FIBER_NETWORK = "stage3/fiber_network";
        /**
         * Requires all seven Stage3 task ids. A successful grant here also grants Stage4.ROOT.
         */
        public static final String MASTER = "stage3/master";
    }
    
    // ================== Stage 4: Mobile Network, Satellite & Quantum (11 advancements) ==================
    
    public static final class Stage4 {
        private Stage4() {}
        
        // Mobile network
        public static final String ROOT = "stage4/root";
        public static final String BUILD_BASE_STATION = "stage4/build_base_station";
        public static final String CONNECT_BACKHAUL = "stage4/connect_backhaul";
        public static final String MOBILE_NETWORK = "stage4/mobile_network";
        public static final String CREATE_CARRIER = "stage4/create_carrier";
        
        // Satellite
        public static final String BUILD_GROUND_STATION = "stage4/build_ground_station";
        public static final String LAUNCH_SATELLITE = "stage4/launch_satellite";
        public static final String SATELLITE_COMM = "stage4/satellite_comm";
        
        // Quantum & Multiverse
        public static final String BUILD_QUANTUM = "stage4/build_quantum";
        public static final String ESTABLISH_ENTANGLEMENT = "stage4/establish_entanglement";
        public static final String QUANTUM_MESSAGE = "stage4/quantum_message";
        public static final String CROSS_WORLD = "stage4/cross_world";
        
        /**
         * Requires all eleven Stage4 task ids. No later stage root follows it.
         */
        public static final String MASTER = "stage4/master";
    }
    
    // ================== Special Advancements (4) ==================
    
    public static final class Special {
        private Special() {}
        
        /**
         * Granted once all four stage MASTER advancements are complete.
         */
        public static final String COMMUNICATION_MASTER = "special/communication_master";
        /**
         * Granted by AdvancementManager when a count of at least 4 power station types is passed
         * in.
         */
        public static final String POWER_ENGINEER = "special/power_engineer";
        /**
         * Granted when the network node count passed in is at least 10.
         */
        public static final String NETWORK_ARCHITECT = "special/network_architect";
        /**
         * Granted when the satellite count passed in is at least 3. Its reward config key is
         * "special_global_coverage".
         */
        public static final String GLOBAL_COVERAGE = "special/global_coverage";
    }
}
