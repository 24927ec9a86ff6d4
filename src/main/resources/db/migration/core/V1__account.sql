create table core.account (
    id bigint not null,
    username varchar(255),
    first_name varchar(255),
    last_name varchar(255),
    birth_date date,
    created_at timestamptz not null,
    modified_at timestamptz not null,
    version integer not null,
    constraint pk_account primary key (id),
    constraint uq_account_username unique (username)
);

create table core.account_balance (
    account_id bigint not null,
    currency varchar(255) not null,
    amount numeric(19, 2),
    version integer not null,
    created_at timestamptz not null,
    modified_at timestamptz not null,
    constraint pk_account_balance primary key (account_id, currency),
    constraint fk_account_balance_account_id foreign key (account_id) references core.account (id)
);
