/*
 * Holds a server user in public fields and maps country codes to display names through two
 * parallel arrays. The instance's location holds a code: getIndexCountry finds that code's
 * position in COUNTRY_CODE, and getCountryName reads the name at the same position in
 * COUNTRY_NAME. The static getCountryCode goes the other way, from a name to its code. Both
 * lookups are linear scans that stop at the first match.
 */
package com.obsalio.chatenglish.model;

import java.io.Serializable;

/**
 * A user as the server sends it. Field names are the JSON keys.
 */
public class PublicUser implements Serializable {
    /**
     * Parallel to COUNTRY_NAME: the code at index i belongs to the name at index i. An entry must
     * be added, removed or moved in both arrays at the same place, or every later pairing shifts
     * by one.
     */
    public static final String[] COUNTRY_CODE = {
            "AD", "AE", "AF", "AG", "AI", "AL", "AM", "AO", "AQ", "AR", "AS", "AT",
            "AU", "AW", "AX", "AZ", "BA", "BB", "BD", "BE", "BF", "BG", "BH", "BI",
            "BJ", "BL", "BM", "BN", "BO", "BQ", "BR", "BS", "BT", "BV", "BW", "BY",
            "BZ", "CA", "CC", "CD", "CF", "CG", "CH", "CI", "CK", "CL", "CM", "CN",
            "CO", "CR", "CU", "CV", "CW", "CX", "CY", "CZ", "DE", "DJ", "DK", "DM",
            "DZ", "EC", "EE", "EG", "EH", "ER", "ES", "ET", "FI", "FJ", "FK", "FM",
            "FO", "FR", "GA", "GB", "GD", "GE", "GF", "GG", "GH", "GI", "GL", "GM",
            "GN", "GP", "GQ", "GR", "GS", "GT", "GU", "GW", "GY", "HK", "HM", "HN",
            "HR", "HT", "HU", "ID", "IE", "IL", "IM", "IN", "IO", "IQ", "IR", "IS",
            "IT", "JE", "JM", "JO", "JP", "KE", "KG", "KH", "KI", "KM", "KN", "KP",
            "KR", "KW", "KY", "KZ", "LA", "LB", "LC", "LI", "LK", "LR", "LS", "LT",
            "LU", "LV", "LY", "MA", "MC", "MD", "ME", "MF", "MG", "MH", "MK", "ML",
            "MM", "MN", "MO", "MP", "MQ", "MR", "MS", "MT", "MU", "MV", "MW", "MX",
            "MY", "MZ", "NA", "NC", "NE", "NF", "NG", "NI", "NL", "NO", "NP", "NR",
            "NU", "NZ", "OM", "PA", "PE", "PF", "PG", "PH", "PK", "PL", "PM", "PN",
            "PR", "PS", "PT", "PW", "PY", "QA", "RE", "RO", "RS", "RU", "RW", "SA",
            "SB", "SC", "SD", "SE", "SG", "SH", "SI", "SJ", "SK", "SL", "SM", "SN",
            "SO", "SR", "SS", "ST", "SV", "SX", "SY", "SZ", "TC", "TD", "TF", "TG",
            "TH", "TJ", "TK", "TL", "TM", "TN", "TO", "TR", "TT", "TV", "TW", "TZ",
            "UA", "UG", "UM", "US", "UY", "UZ", "VA", "VC", "VE", "VG", "VI", "VN",
            "VU", "WF", "WS", "YE", "YT", "ZA", "ZM", "ZW",
    };
    /**
     * Display names in the same order as COUNTRY_CODE, ordered by code rather than by name; for
     * example index 75 holds both GB and United Kingdom. Name matching in getCountryCode is exact,
     * so a name that differs in case, accents or punctuation is not found, such as a plain
     * apostrophe in place of the curly one in Côte d’Ivoire.
     */
    public static final String[] COUNTRY_NAME = {
            "Andorra", "United Arab Emirates", "Afghanistan", "Antigua & Barbuda",
            "Anguilla", "Albania", "Armenia", "Angola",
            "Antarctica", "Argentina", "American Samoa", "Austria",
            "Australia", "Aruba", "Åland Islands", "Azerbaijan",
            "Bosnia & Herzegovina", "Barbados", "Bangladesh", "Belgium",
            "Burkina Faso", "Bulgaria", "Bahrain", "Burundi",
            "Benin", "St. Barthélemy", "Bermuda", "Brunei",
            "Bolivia", "Caribbean Netherlands", "Brazil", "Bahamas",
            "Bhutan", "Bouvet Island", "Botswana", "Belarus",
            "Belize", "Canada", "Cocos (Keeling) Islands", "Congo - Kinshasa",
            "Central African Republic", "Congo - Brazzaville", "Switzerland", "Côte d’Ivoire",
            "Cook Islands", "Chile", "Cameroon", "China",
            "Colombia", "Costa Rica", "Cuba", "Cape Verde",
            "Curaçao", "Christmas Island", "Cyprus", "Czechia",
            "Germany", "Djibouti", "Denmark", "Dominica",
            "Algeria", "Ecuador", "Estonia", "Egypt",
            "Western Sahara", "Eritrea", "Spain", "Ethiopia",
            "Finland", "Fiji", "Falkland Islands", "Micronesia",
            "Faroe Islands", "France", "Gabon", "United Kingdom",
            "Grenada", "Georgia", "French Guiana", "Guernsey",
            "Ghana", "Gibraltar", "Greenland", "Gambia",
            "Guinea", "Guadeloupe", "Equatorial Guinea", "Greece",
            "South Georgia & South Sandwich Islands", "Guatemala", "Guam", "Guinea-Bissau",
            "Guyana", "Hong Kong SAR China", "Heard & McDonald Islands", "Honduras",
            "Croatia", "Haiti", "Hungary", "Indonesia",
            "Ireland", "Israel", "Isle of Man", "India",
            "British Indian Ocean Territory", "Iraq", "Iran", "Iceland",
            "Italy", "Jersey", "Jamaica", "Jordan",
            "Japan", "Kenya", "Kyrgyzstan", "Cambodia",
            "Kiribati", "Comoros", "St. Kitts & Nevis", "North Korea",
            "South Korea", "Kuwait", "Cayman Islands", "Kazakhstan",
            "Laos", "Lebanon", "St. Lucia", "Liechtenstein",
            "Sri Lanka", "Liberia", "Lesotho", "Lithuania",
            "Luxembourg", "Latvia", "Libya", "Morocco",
            "Monaco", "Moldova", "Montenegro", "St. Martin",
            "Madagascar", "Marshall Islands", "North Macedonia", "Mali",
            "Myanmar (Burma)", "Mongolia", "Macao SAR China", "Northern Mariana Islands",
            "Martinique", "Mauritania", "Montserrat", "Malta",
            "Mauritius", "Maldives", "Malawi", "Mexico",
            "Malaysia", "Mozambique", "Namibia", "New Caledonia",
            "Niger", "Norfolk Island", "Nigeria", "Nicaragua",
            "Netherlands", "Norway", "Nepal", "Nauru",
            "Niue", "New Zealand", "Oman", "Panama",
            "Peru", "French Polynesia", "Papua New Guinea", "Philippines",
            "Pakistan", "Poland", "St. Pierre & Miquelon", "Pitcairn Islands",
            "Puerto Rico", "Palestinian Territories", "Portugal", "Palau",
            "Paraguay", "Qatar", "Réunion", "Romania",
            "Serbia", "Russia", "Rwanda", "Saudi Arabia",
            "Solomon Islands", "Seychelles", "Sudan", "Sweden",
            "Singapore", "St. Helena", "Slovenia", "Svalbard & Jan Mayen",
            "Slovakia", "Sierra Leone", "San Marino", "Senegal",
            "Somalia", "Suriname", "South Sudan", "São Tomé & Príncipe",
            "El Salvador", "Sint Maarten", "Syria", "Eswatini",
            "Turks & Caicos Islands", "Chad", "French Southern Territories", "Togo",
            "Thailand", "Tajikistan", "Tokelau", "Timor-Leste",
            "Turkmenistan", "Tunisia", "Tonga", "Turkey",
            "Trinidad & Tobago", "Tuvalu", "Taiwan", "Tanzania",
            "Ukraine", "Uganda", "U.S. Outlying Islands", "United States",
            "Uruguay", "Uzbekistan", "Vatican City", "St. Vincent & Grenadines",
            "Venezuela", "British Virgin Islands", "U.S. Virgin Islands", "Vietnam",
            "Vanuatu", "Wallis & Futuna", "Samoa", "Yemen",
            "Mayotte", "South Africa", "Zambia", "Zimbabwe",
    };

    /**
     * Public fields named after the server's JSON keys, so renaming one changes which key fills
     * it.
     */
    public int id;
    public String displayName;
    public String avatar;
    public String aboutme;
    /**
     * Holds a country code such as GB, not a name; both getCountryCode and getCountryName read it.
     */
    public String location;
    public String birthDay;
    public int level;
    public boolean isOnline;

    /**
     * Position of the code in COUNTRY_CODE, ignoring case, or -1.
     */
    public static int getIndexCountry(String code) {
        // Compares ignoring case, so "gb" and "GB" both find index 75. A null or empty code equals
        // no entry and gives -1.
        for (int i = 0; i < COUNTRY_CODE.length; i++) {
            if (COUNTRY_CODE[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The code of a country name from COUNTRY_NAME, or "" when the name is not listed.
     */
    public static String getCountryCode(String name) {
        // Matches with equals, so case counts here, unlike in getIndexCountry; a null name matches
        // nothing and gives "".
        for (int i = 0; i < COUNTRY_NAME.length; i++) {
            if (COUNTRY_NAME[i].equals(name)) {
                return COUNTRY_CODE[i];
            }
        }
        return "";
    }

    /**
     * Returns the stored code with null turned into "", so callers can compare or show it without
     * a null check; it does not check that the code is listed.
     */
    public String getCountryCode() {
        return location == null ? "" : location;
    }

    /**
     * The name of the user's country, or "" when its code is not listed.
     */
    public String getCountryName() {
        // Trace: location "gb" gives index 75 and so "United Kingdom"; a null or unlisted location
        // gives -1 and so "".
        int index = getIndexCountry(location);
        return index < 0 ? "" : COUNTRY_NAME[index];
    }
}
