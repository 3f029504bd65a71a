/*
 * Maps each remote operation the app calls to the full web address it is sent to, and toString
 * returns that address so an Action can be used wherever a URL string is expected. A prefix such
 * as GET, POST, PUT or DELETE is only part of the constant's name, because the enum stores the
 * address alone. The request method and any body or query must be supplied by whoever sends the
 * request. The constants fall into groups by service path: parking reservation and loyalty, card
 * payments, shower reservations, account sign-in and profile, and fleet-card and pump code
 * services.
 */
package com.bririnex.trucksmart.webservices;

/**
 * Several constants share an identical address and differ only in name, so code that compares
 * addresses cannot tell them apart; compare the constants themselves instead.
 */
public enum Action {
	/**
	 * Some addresses end with a trailing slash and some do not. Because toString returns the text
	 * unchanged, anything a caller concatenates is joined directly onto it, so a value added to an
	 * address without the slash merges into its last path segment.
	 */
	GET_PARKING_PROGRAMS("https://webservices.service.example/reserveitWS/api/v5/Loyalty/GetParkingPrograms"),
	GET_AVAILABLE_RESERVE_PARKING("https://webservices.service.example/reserveitWS/api/v5/Loyalty/GetAvailableReservedParking/"),
	GET_AVAILABLE_PUBLIC_PARKING("https://webservices.service.example/reserveitWS/api/v5/Loyalty/GetAvailablePublicParking/"),
	GET_AVAILABLE_BAY_SLOTS("https://webservices.service.example/reserveitWS/api/v5/Loyalty/GetAvailableServiceBays/"),
	/**
	 * This holds the same address as POST_ALL_CARDS below, so the two are interchangeable as far
	 * as the stored address goes.
	 */
	GET_ALL_CREDIT_CARDS("https://webservices.service.example/reserveitcommerce/api/eCommerce/AllCards/"),
	POST_LOYALTY_INFORMATION("https://webservices.service.example/reserveitWS/api/v5/Loyalty/GetLoyaltyInformation/"),
	GET_PARKING_TERMS_AND_CONDITIONS("https://webservices.service.example/reserveitWS/api/v5/Loyalty/GetParkingTermsAndConditions/"),
	/**
	 * Shower operations use a separate API path from the parking and loyalty ones above, though
	 * they are on the same host.
	 */
	POST_SHOWER_TERMS_AND_CONDITIONS("https://webservices.service.example/LoyaltyAPI/api/Shower/GetTermsAndConditions/"),
	POST_SHOWER_APPROVE_TERMS_AND_CONDITIONS("https://webservices.service.example/LoyaltyAPI/api/Shower/ApproveTermsAndConditions/"),
	POST_SHOWER_LOCATION_INFORMATION("https://webservices.service.example/LoyaltyAPI/api/Shower/GetShowerLocationInformation/"),
	POST_MEMBER_GUID("https://webservices.service.example/LoyaltyAPI/api/Shower/GetMemberGuid/"),
	POST_REQUEST_SHOWER("https://webservices.service.example/LoyaltyAPI/api/Shower/RequestShower_V2/"),
	POST_SHOWER_REQUEST("https://webservices.service.example/LoyaltyAPI/api/Shower/GetShowerReservations/"),
	POST_GET_SITE_SHOWER_QUEUE("https://webservices.service.example/LoyaltyAPI/api/Shower/GetSiteShowerQueue/"),
	POST_OPEN_SHOWER_DOOR("https://webservices.service.example/LoyaltyAPI/api/Shower/OpenShowerDoor/"),
	GET_APPROVE_PARKING_TERMS_AND_CONDITIONS("https://webservices.service.example/reserveitWS/api/v5/Loyalty/ApproveParkingTermsAndConditions/"),
	MAKE_CARD_DEFAULT("https://webservices.service.example/reserveitcommerce/api/eCommerce/MakeDefaultCard"),
	GET_CHECK_DOT_NUMBER_EXISTS("https://webservices.service.example/reserveitWS/api/v5/Loyalty/CheckDotNumberExists/"),
	POST_MAKE_TEMPORARY_PARKING_RESERVATION("https://webservices.service.example/reserveitWS/api/v5/Loyalty/MakeTemporaryParkingReservation/"),
	POST_CANCEL_TEMPORARY_PARKING_RESERVATION("https://webservices.service.example/reserveitWS/api/v5/Loyalty/CancelTemporaryParkingReservation/"),
	POST_CONFIRM_RESERVATION("https://webservices.service.example/reserveitWS/api/v5/Loyalty/ConfirmReservation/"),
	POST_ADD_CARD("https://webservices.service.example/reserveitcommerce/api/eCommerce/AddCard/"),
	POST_REMOVE_CARD("https://webservices.service.example/reserveitcommerce/api/eCommerce/RemoveCard/"),
	POST_ALL_CARDS("https://webservices.service.example/reserveitcommerce/api/eCommerce/AllCards/"),
	POST_REWARDS_INFO("https://webservices.service.example/reserveitWS/api/v5/Loyalty/GetRewardsInfo/"),
	GET_PRIMARY_CARD("https://webservices.service.example/reserveitcommerce/api/eCommerce/PrimaryCard/"),


	/**
	 * Account operations: email status check, sign-in, vehicle and user profiles, PIN and password
	 * recovery, passcode validation and account creation.
	 */
	POST_CHECKEMAILSTATUS_SIGNIN("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/CheckEmailStatus"),
	POST_SIGN_IN("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/SignIn"),
	POST_ADD_USER_VEHICLE_PROFILE("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/AddUserVehicleProfile"),
	POST_UPDATE_USER_VEHICLE_PROFILE("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/UpdateUserVehicleProfile"),
	POST_UPDATE_USER_PROFILE("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/UpdateUserProfile"),
	POST_VALIDATE_LOYALTY_PIN("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/ValidateLoyaltyPin"),
	POST_RECOVER_PIN("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/RecoverPin"),
	POST_INITIALIZE_PASSWORD_RESET("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/InitializePasswordReset"),
	POST_RESET_PASSWORD("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/ResetPassword"),
	POST_EXISITING_LOYALTY_ACCOUNT_SETUP("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/ExistingLoyaltyAccountSetup"),
	POST_VALIDATE_ACCOUNT_PASSCODE("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/ValidateExistingAccountPasscode"),
	POST_VALIDATE_NEW_ACCOUNT_PASSCODE("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/ValidateNewAccountPasscode"),
	POST_VALIDATE_PASSWORD_PASSCODE("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/ValidatePasswordPasscode"),
	POST_CREATE_NEW_LOYALTY_ACCOUNT("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/CreateNewLoyaltyAccount"),
	POST_VALIDATE_ADDRESS("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/ValidateAddress"),
	POST_RETRIEVE_USER_ACCT_INFO("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/RetrieveUserAccountInformation"),
	POST_INITIALIZE_EMAIL_UPDATE("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/InitializeEmailUpdate"),
	POST_EMAIL_UPDATE("https://webservices.service.example/LoyaltyAPI/api/TruckSmart/UpdateEmail"),
	POST_GET_ALL_PARKING_RESERVATIONS("https://webservices.service.example/reserveitWS/api/v5/Loyalty/GetAllParkingReservations/"),
	POST_PAY_AS_GUEST("https://webservices.service.example/reserveitcommerce/api/eCommerce/PayAsGuest/"),
	POST_PAY_WITH_TOKEN("https://webservices.service.example/reserveitcommerce/api/eCommerce/PayWithToken/"),
	/**
	 * Unlike its neighbours, this address has no api segment after the service root.
	 */
	PAPERLESS_LOYALTY_TRANSACTION("https://webservices.service.example/LoyaltyAPI/PaperlessLoyaltyTransaction/"),
	POST_CONFIRM_PARKING_RESERVATION("https://webservices.service.example/reserveitWS/api/v5/Loyalty/ConfirmParkingReservation_v2/"),
	POST_UPDATE_LOYALTY_INFORMATION("https://webservices.service.example/reserveitWS/api/v5/Loyalty/UpdateLoyaltyInformation"),
	/*----- financial-services and fuel-services -------*/
	GET_ALL_FLEET_CARDS("https://api.service.example/financial-services/1/wallet/fleet-cards/"),
	/**
	 * The stored address is the same as GET_ALL_FLEET_CARDS, and the enum itself records nothing
	 * else that separates the two.
	 */
	POST_ADD_FLEET_CARD("https://api.service.example/financial-services/1/wallet/fleet-cards/"),
	POST_TOKENEX("https://api.service.example/financial-services/1/wallet/tokenex/configuration"),
	POST_FLEET_METADATA("https://api.service.example/financial-services/1/wallet/fleet-card/metadata"),
	/**
	 * PUT_UPDATE_FLEET_CARD and DELETE_FLEET_CARD share this address. It ends in a slash, so
	 * whatever is appended forms the next path segment.
	 */
	PUT_UPDATE_FLEET_CARD("https://api.service.example/financial-services/1/wallet/fleet-card/"),
	DELETE_FLEET_CARD("https://api.service.example/financial-services/1/wallet/fleet-card/"),
	GET_PROMPTS_FLEET_CARD("https://api.service.example/fuel-services/1/pump-smart/prompts/registration/card/"),
	GET_PROMPTS_FLEET_CARD_GENERATION_CODE("https://api.service.example/fuel-services/1/pump-smart/prompts/generation/card/"),
	PUT_UPDATE_PROMPTS_FLEET_CARD("https://api.service.example/fuel-services/1/pump-smart/prompts/card/"),
	/**
	 * GET_FLEET_CODES_WITH_STATUS, POST_REFRESH_FLEET_CODE, DELETE_PUMP_CODE and PUT_CANCEl_CODE
	 * all hold this same address.
	 */
	GET_FLEET_CODES_WITH_STATUS("https://api.service.example/fuel-services/1/pump-smart/code/"),
	GET_FLEET_CODES("https://api.service.example/fuel-services/1/pump-smart/code/codes/"),
	/**
	 * This address has no trailing slash, unlike GET_FLEET_CODES just above.
	 */
	POST_CREATE_FLEET_CODE("https://api.service.example/fuel-services/1/pump-smart/code/codes"),
	POST_REFRESH_FLEET_CODE("https://api.service.example/fuel-services/1/pump-smart/code/"),
	GET_PUMP_SMART_LOCATIONS("https://api.service.example/fuel-services/1/pump-smart/site/"),
	DELETE_PUMP_CODE("https://api.service.example/fuel-services/1/pump-smart/code/"),
	PUT_CANCEl_CODE("https://api.service.example/fuel-services/1/pump-smart/code/");
	/**
	 * Set once by the constructor and readable from within the package; toString returns it
	 * unchanged.
	 */
	final String path;

	Action(final String path) {
		this.path = path;
	}


	/**
	 * Because this returns the address rather than the constant name, name() must be used to get
	 * the constant's identifier, and valueOf cannot parse the string this method produces.
	 */
	@Override
	public String toString() {
		return path;
	}
}
