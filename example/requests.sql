-- The request table that example/config.notifier polls. resend_interval and time_to_live are in
-- minutes; a value with a unit, such as 30s or 1h, is read as written.
create table if not exists notifier_request (
    id              integer primary key,
    gateway         varchar(128) not null,
    subject         varchar(256),
    content         varchar(1024),
    address         varchar(256) not null,
    resend_interval varchar(32),
    time_to_live    varchar(32)
);
