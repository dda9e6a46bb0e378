-- Tables of the JDBC DAOs. Columns compared with a UUID argument are uuid; String ids are text.

CREATE TABLE site_saml_configurations (
    site_luid                          uuid PRIMARY KEY,
    sp_certificate                     text,
    sp_private_key                     text,
    idp_entity_descriptor              text,
    attribute_mapping                  text,
    is_enabled                         boolean,
    entity_descriptor_validation_result text,
    authentication_domain_id           text,
    authentication_type_for_embedded   text,
    allow_embedded_authentication      boolean,
    generation                         text
);

CREATE TABLE site_oidc_configurations (
    site_luid                     uuid PRIMARY KEY,
    is_enabled                    boolean,
    known_provider_alias          text,
    salesforce_domain             text,
    allow_embedded_authentication boolean
);

CREATE TABLE site_saml_users (
    id                  uuid PRIMARY KEY,
    site_luid           uuid,
    user_name           text,
    auth_user_id        text,
    authentication_type text
);

CREATE TABLE login_tokens (
    id          uuid PRIMARY KEY,
    expire_time timestamptz,
    token_data  bytea
);

CREATE TABLE site_saml_events (
    id        uuid PRIMARY KEY,
    timestamp timestamptz,
    log_level text,
    message   text,
    site_luid uuid
);

CREATE TABLE entity_descriptors (
    id                text PRIMARY KEY,
    entity_descriptor text
);

CREATE TABLE site_saml_sessions (
    id               text PRIMARY KEY,
    site_luid        uuid,
    last_accessed_at timestamptz,
    http_session     bytea,
    version          bigint
);
