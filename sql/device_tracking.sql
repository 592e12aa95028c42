-- The tables that a notifier's default recipient_tracking_cursor reads and its default
-- address_deactivation updates. A user is reachable on each device it listens on ('y'): by UDP
-- at the device's active address of medium _UDP_, else as an SMS e-mail to the active address
-- whose medium is a carrier's network_provider_id.
create table if not exists ml_device (
    device_name       varchar(128) primary key,
    listener_protocol integer not null
);

create table if not exists ml_listening (
    ml_user     varchar(128) not null,
    device_name varchar(128) not null references ml_device,
    listening   char(1) not null default 'y',
    primary key (ml_user, device_name)
);

create table if not exists ml_device_address (
    device_name   varchar(128) not null references ml_device,
    medium        varchar(128) not null,
    address       varchar(256) not null,
    active        char(1) not null default 'y',
    last_modified timestamp not null default current_timestamp,
    primary key (device_name, medium, address)
);
