# --- !Ups

create table access_group (
  id                        bigint not null primary key,
  name                      varchar(255),
  license_type              integer,
  auth_token                varchar(255),
  is_total_token            boolean default false not null,
  is_deleted                boolean default false not null,
  is_active                 boolean default true not null
);
create sequence access_group_seq;

create table access_token (
  id                        bigint not null primary key,
  max_users                 integer,
  is_active                 boolean default false not null,
  created_at                timestamp default current_timestamp not null,
  product                   varchar(20),
  group_id                  bigint references access_group (id)
);
create sequence access_token_seq;

create table rebel_user (
  id                        bigint not null primary key,
  email                     varchar(255),
  is_active                 boolean default true not null,
  created_at                timestamp,
  deleted_at                timestamp
);
create sequence rebel_user_seq;

create table rebel_client (
  id                        bigint not null primary key,
  guid                      varchar(255),
  username                  varchar(255),
  ip                        varchar(255),
  product                   varchar(20),
  last_active_at            timestamp,
  last_token_id             bigint references access_token (id),
  rebel_user_id             bigint references rebel_user (id),
  state                     varchar(20)
);
create sequence rebel_client_seq;
create index ix_rebel_client_guid on rebel_client (guid);

create table lease (
  id                        bigint not null primary key,
  rebel_id                  bigint references rebel_client (id),
  token_id                  bigint not null references access_token (id),
  license_type              integer,
  created_at                timestamp,
  updated_at                timestamp,
  valid_from                timestamp,
  valid_until               timestamp,
  offline                   boolean default false not null,
  expired                   boolean default false not null,
  redeployed_at             timestamp,
  time_difference           bigint
);
create sequence lease_seq;

create table license (
  id                        bigint not null primary key,
  product                   varchar(20),
  license_type              integer,
  seats                     integer default 0 not null
);
create sequence license_seq;

create table seat_reservation (
  id                        bigint not null primary key,
  rebel_user_id             bigint references rebel_user (id),
  rebel_client_id           bigint references rebel_client (id),
  access_token_id           bigint references access_token (id),
  product                   varchar(20),
  is_active                 boolean default false not null
);
create sequence seat_reservation_seq;

create table setting (
  id                        bigint not null primary key,
  name                      varchar(255),
  value                     varchar(1024)
);
create sequence setting_seq;

create table statistics (
  id                        bigint not null primary key,
  rebel_id                  bigint references rebel_client (id),
  token_id                  bigint not null references access_token (id),
  redeploys                 bigint,
  duration                  bigint
);
create sequence statistics_seq;

create table redeploys_sample (
  id                        bigint not null primary key,
  created_at                timestamp,
  value                     integer default 0 not null,
  token_id                  bigint references access_token (id),
  interval                  integer default 0 not null
);
create sequence redeploys_sample_seq;

create table roi_calculator (
  id                        bigint not null primary key,
  hourly_wage               integer default 0 not null,
  dev_count                 integer default 0 not null,
  redeploy_time             integer default 0 not null,
  redeploys_per_hour        integer default 0 not null
);
create sequence roi_calculator_seq;

create table license_server_user (
  id                        bigint not null primary key,
  email                     varchar(255) not null,
  password                  varchar(64) not null,
  permissions               varchar(255) not null,
  roi_calculator_id         bigint references roi_calculator (id)
);
create sequence license_server_user_seq start with 2;

create table events (
  id                        bigint auto_increment not null primary key,
  type                      varchar(40) not null,
  created_at                timestamp not null,
  license_server_user_id    bigint references license_server_user (id),
  rebel_user_id             bigint references rebel_user (id),
  value                     integer
);

-- the first administrator: admin@localhost, password "admin"
insert into license_server_user (id, email, password, permissions) values (1, 'admin@localhost',
  '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918',
  'VIEW_ACCESS_TOKENS,MANAGE_REBEL_USERS,VIEW_REPORTS');

# --- !Downs

drop table if exists events;
drop table if exists license_server_user;
drop table if exists roi_calculator;
drop table if exists redeploys_sample;
drop table if exists statistics;
drop table if exists setting;
drop table if exists seat_reservation;
drop table if exists license;
drop table if exists lease;
drop table if exists rebel_client;
drop table if exists rebel_user;
drop table if exists access_token;
drop table if exists access_group;
drop sequence if exists access_group_seq;
drop sequence if exists access_token_seq;
drop sequence if exists rebel_user_seq;
drop sequence if exists rebel_client_seq;
drop sequence if exists lease_seq;
drop sequence if exists license_seq;
drop sequence if exists seat_reservation_seq;
drop sequence if exists setting_seq;
drop sequence if exists statistics_seq;
drop sequence if exists redeploys_sample_seq;
drop sequence if exists roi_calculator_seq;
drop sequence if exists license_server_user_seq;
